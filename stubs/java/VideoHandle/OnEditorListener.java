// Stands in for EpMedia (VideoHandle.OnEditorListener): outcome and progress (0..1) of an edit, called on a worker thread.
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
