/*
 * Contract for presenting a result.Outcome in a Context and reporting back through ResultListener:
 * success with a code, success with a message, or cancellation.
 */
package app.callback;

import android.content.Context;

public interface ResultCallback {
    interface ResultListener {
        void onSuccess(result.Outcome o, int code);
        void onSuccessMessage(result.Outcome o, int code, String message);
        void onCancel(result.Outcome o, int code);
    }
    void show(Context cx, result.Outcome o, ResultListener listener);
}
