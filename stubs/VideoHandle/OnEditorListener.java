/** Replacement for the EpMedia library's OnEditorListener, written from its callers in this app. */
package VideoHandle;

/** Called from the worker thread that runs ffmpeg. */
public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    /** 0..1 */
    void onProgress(float progress);
}
