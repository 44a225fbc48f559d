/*
 * Relays the four RxFFmpeg callbacks to one Listener given through setListener, which returns this
 * for chaining. Finish calls onSuccess with the fixed text "onFinish". An error calls onFail with
 * the message and "onError". Progress passes on only the progress value, dropping progressTime,
 * and cancel calls cancel. Every callback uses the listener, so it is set before the command runs.
 */
package com.zenreria.zdzq.util;

import android.content.Context;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

/**
 * Passes the outcome of an RxFFmpeg command (finish, error, progress, cancel) on to a Listener.
 */
public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
    private Listener listener;

    public MyRxFFmpegSubscriber(Context context) {
    }

    public MyRxFFmpegSubscriber setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onFinish() {
        listener.onSuccess("onFinish");
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        listener.onProgress(progress);
    }

    @Override
    public void onCancel() {
        listener.cancel();
    }

    @Override
    public void onError(String message) {
        listener.onFail(message, "onError");
    }

    public interface Listener {
        void onSuccess(String message);

        void onFail(String message, String detail);

        void onProgress(int progress);

        void cancel();
    }
}
