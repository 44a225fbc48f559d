/** Replacement for the RxFFmpeg library's RxFFmpegInvoke, written from its callers in this app. */
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Runs the system's ffmpeg on a command list, off the main thread, and reports on the main thread. */
public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    private static long millis(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }

    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> {
            List<String> args = new ArrayList<>(Arrays.asList(command));
            args.add(1, "-nostdin");
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            emitter.setCancellable(process::destroy);
            StringBuilder tail = new StringBuilder();
            long total = 0;
            // ffmpeg ends its progress lines with \r, so the output is split on both ends of line.
            Scanner in = new Scanner(process.getInputStream()).useDelimiter("[\r\n]+");
            try {
                while (in.hasNext()) {
                    String line = in.next();
                    tail.append(line).append('\n');
                    if (tail.length() > 4000) tail.delete(0, tail.length() - 2000);
                    Matcher d = DURATION.matcher(line), t = TIME.matcher(line);
                    if (d.find()) total = Math.max(total, millis(d));
                    if (t.find() && total > 0) {
                        long time = millis(t);
                        emitter.onNext(new RxFFmpegProgress((int) Math.min(100, time * 100 / total), time));
                    }
                }
                int code = process.waitFor();
                if (code == 0) emitter.onComplete();
                else emitter.tryOnError(new RuntimeException("ffmpeg exit " + code + "\n" + tail));
            } catch (Exception e) {
                // Also the way out when dispose() has stopped ffmpeg; then nobody hears it.
                emitter.tryOnError(e);
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
