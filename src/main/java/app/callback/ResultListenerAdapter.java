/*
 * Base listener whose onCancel does nothing, so subclasses implement only the success callbacks.
 */
package app.callback;

public abstract class ResultListenerAdapter implements ResultCallback.ResultListener {
    @Override // ResultCallback.ResultListener
    public void onCancel(result.Outcome o, int code) {
    }
}
