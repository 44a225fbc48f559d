/** Replacement for the RxFFmpeg library's RxFFmpegCommandList, written from its callers in this app. */
package io.microshow.rxffmpeg;

import java.util.ArrayList;

/** An ffmpeg command line; it starts with "ffmpeg -y", so callers append only the arguments. */
public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList() {
        add("ffmpeg");
        add("-y");
    }

    public RxFFmpegCommandList append(String s) {
        add(s);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
