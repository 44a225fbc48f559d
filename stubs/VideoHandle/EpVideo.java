/** Replacement for the EpMedia library's EpVideo, written from its callers in this app. */
package VideoHandle;

/**
 * A source video, cut to a part of it (whole seconds).
 */
public class EpVideo {
    final String path;
    int clipStart;
    int clipLength;

    public EpVideo(String path) {
        this.path = path;
    }

    /** Keeps length seconds from start (seconds). */
    public EpVideo clip(int start, int length) {
        clipStart = start;
        clipLength = length;
        return this;
    }
}
