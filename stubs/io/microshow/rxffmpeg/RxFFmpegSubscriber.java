/** Replacement for the RxFFmpeg library's RxFFmpegSubscriber, written from its callers in this app. */
package io.microshow.rxffmpeg;

import org.reactivestreams.Subscription;

import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.Disposable;

/** Turns a command's stream into onProgress, then onFinish or onError; dispose() cancels it (onCancel). */
public abstract class RxFFmpegSubscriber implements FlowableSubscriber<RxFFmpegProgress>, Disposable {
    private Subscription upstream;
    private boolean done;
    private boolean disposed;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public void onSubscribe(Subscription s) {
        upstream = s;
        s.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(RxFFmpegProgress p) {
        onProgress(p.progress, p.progressTime);
    }

    @Override
    public void onError(Throwable t) {
        done = true;
        onError(String.valueOf(t.getMessage()));
    }

    @Override
    public void onComplete() {
        done = true;
        onFinish();
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (upstream != null && !done) {
            upstream.cancel();
            onCancel();
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
