/*
 * Runs a task as a callable. Exceptions and OutOfMemoryError from the task are logged and
 * reported, then turned into a null result. A task cleared by a() also gives null.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

public class SafeCallable<T> implements ResultCallable<T> {

    public Task<T> task;

    public SafeCallable(@NonNull final Task<T> task) {
        this.task = task;
    }

    @Override
    public void a() {
        this.task = null;
    }

    @Override
    public T call() throws Exception {
        try {
            // The local copy keeps a concurrent a() from nulling the field between the check and
            // run().
            Task<T> current = task;
            if (current != null) {
                return current.run();
            }
        } catch (Exception | OutOfMemoryError e) {
            SdkLogger.log(e);
            CrashReporter.INSTANCE.reportThrowable(e,
                    "saved_exception", ErrorType.SDK_EXCEPTION,
                    "exception", null);
        }
        return null;
    }

    public interface Task<T> {
        T run();
    }
}
