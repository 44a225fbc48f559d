/** Replacement for the EpMedia library's EpEditor, written from its callers in this app. */
package VideoHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the system ffmpeg on a worker thread; the listener is called from that thread.
 */
public class EpEditor {

    public static class OutputOption {
        final String outPath;
        int width;
        int height;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /** Re-encodes one video, cut to its clip. */
    public static void exec(EpVideo video, OutputOption option, OnEditorListener listener) {
        new Thread(() -> {
            try {
                List<String> cmd = ffmpeg();
                cmd.addAll(Arrays.asList("-ss", "" + video.clipStart, "-t", "" + video.clipLength, "-i", video.path, option.outPath));
                run(cmd, video.clipLength, listener);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFailure();
            }
        }).start();
    }

    /**
     * Joins the videos one after another, each scaled and padded to the option's size. A video
     * without sound gets silence.
     */
    public static void merge(List<EpVideo> videos, OutputOption option, OnEditorListener listener) {
        new Thread(() -> {
            try {
                List<String> cmd = ffmpeg();
                StringBuilder filter = new StringBuilder();
                StringBuilder concat = new StringBuilder();
                String size = option.width + ":" + option.height;
                float total = 0;
                for (int i = 0; i < videos.size(); i++) {
                    String path = videos.get(i).path;
                    cmd.addAll(Arrays.asList("-i", path));
                    // Stream types, then the duration on the last line.
                    String info = probe(path, "stream=codec_type:format=duration");
                    String duration = info.substring(info.lastIndexOf('\n') + 1);
                    total += Float.parseFloat(duration);
                    filter.append("[").append(i).append(":v]scale=").append(size)
                            .append(":force_original_aspect_ratio=decrease:force_divisible_by=2,pad=").append(size)
                            .append(":(ow-iw)/2:(oh-ih)/2,setsar=1[v").append(i).append("];");
                    filter.append(info.contains("audio") ? "[" + i + ":a]" : "anullsrc,atrim=0:" + duration + ",")
                            .append("aformat=sample_rates=44100:channel_layouts=stereo[a").append(i).append("];");
                    concat.append("[v").append(i).append("][a").append(i).append("]");
                }
                filter.append(concat).append("concat=n=").append(videos.size()).append(":v=1:a=1[v][a]");
                cmd.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]", "-map", "[a]", option.outPath));
                run(cmd, total, listener);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFailure();
            }
        }).start();
    }

    /**
     * Needs ffmpeg, and ffprobe for merge, to be runnable as commands by this process; the EpMedia
     * library instead runs its own FFmpeg build through native code.
     */
    private static List<String> ffmpeg() {
        return new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-v", "error", "-progress", "pipe:1"));
    }

    /** Runs ffmpeg, reporting its progress against total seconds, then its outcome. */
    private static void run(List<String> cmd, float total, OnEditorListener listener) throws Exception {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("out_time_us=")) {
                if (!line.endsWith("N/A")) listener.onProgress(Math.min(1f, Long.parseLong(line.substring(12)) / 1e6f / total));
            } else if (!line.contains("=")) {
                System.err.println(line);
            }
        }
        if (process.waitFor() == 0) listener.onSuccess();
        else listener.onFailure();
    }

    /** ffprobe's values of the given entries, one per line. */
    private static String probe(String path, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder out = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
        process.waitFor();
        return out.toString().trim();
    }
}
