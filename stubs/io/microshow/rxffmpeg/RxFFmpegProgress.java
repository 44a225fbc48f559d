/** Replacement for the RxFFmpeg library's RxFFmpegProgress, written from its callers in this app. */
package io.microshow.rxffmpeg;

/** How far a command is: percent of the input's length and the output time reached, in ms. */
public class RxFFmpegProgress {
    public final int progress;
    public final long progressTime;

    public RxFFmpegProgress(int progress, long progressTime) {
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
