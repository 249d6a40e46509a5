/*
 * Deduplicates and sends error reports through a single enum instance. Errors are kept in
 * Preferences as stack-trace strings under a key. report sends only when saveNewException accepts
 * the error, which skips IO exceptions and repeats of the last stored trace within 24 hours.
 * handleCrash sorts uncaught exceptions by isExternalException. When that returns false, the trace
 * is written straight to "saved_a_crash"; otherwise it goes through the dedup path under
 * "saved_exception_crash". reportSavedCrashes later sends whatever is held under those two keys.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.MibeFen;

import java.io.IOException;

public enum CrashReporter {
    INSTANCE;

    public void reportThrowable(@NonNull Throwable throwable, @NonNull String preferenceKey, @NonNull ErrorType type, @NonNull String reason, @Nullable AdResult2 adResult) {
        // Wrapping the Throwable in a new Exception makes it fit report; the original becomes the
        // cause, so it appears in the saved stack string.
        report(new Exception(throwable), preferenceKey, type, reason, adResult);
    }

    public void report(@NonNull Exception exception, @NonNull String preferenceKey, @NonNull ErrorType type, @NonNull String reason, @Nullable AdResult2 adResult) {
        // A rejected error (IO, or a recent repeat) is neither saved nor sent.
        if (!saveNewException(exception, preferenceKey)) return;
        sendReport(preferenceKey, type, reason, adResult);
    }

    public void reportSavedCrashes(@Nullable AdResult2 adResult) {
        sendReport("saved_exception_crash", ErrorType.SDK_CRASH, "crash", adResult);
        sendReport("saved_a_crash", ErrorType.APP_CRASH, "app_crash", adResult);
    }

    public boolean handleCrash(@NonNull Exception exception) {
        if (!isExternalException(exception)) {
            // Overwrites any earlier value under this key with no dedup check, and always returns
            // false.
            Preferences.getInstance().putString("saved_a_crash", ClassUtils.getStackTraceString(exception));
            return false;
        } else {
            return saveNewException(exception, "saved_exception_crash");
        }
    }

    public final boolean isExternalException(@NonNull Exception exception) {
        Throwable throwable = exception.getCause();
        // The check needs two levels of cause, exception → cause → cause; when either level is
        // missing the result is true.
        if (throwable == null || throwable.getCause() == null) {
            return true;
        }

        // Only the innermost of those two causes is inspected; the first frame whose class name
        // has either prefix gives true, and no such frame gives false.
        StackTraceElement[] stack = throwable.getCause().getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().startsWith("p.haeg.w")) {
                return true;
            } else if (element.getClassName().startsWith("com.mibefen")) {
                return true;
            }
        }
        return false;
    }

    public final boolean saveNewException(@NonNull Exception exception, @NonNull String key) {
        if (isIoException(exception)) {
            return false;
        }
        // The comparison in isNewError and the stored value both use this full stack string.
        String error = ClassUtils.getStackTraceString(exception);
        if (!isNewError(key, error)) {
            return false;
        }
        Preferences.getInstance().saveError(key, error);
        return true;
    }

    public final boolean isIoException(Exception exception) {
        return exception instanceof IOException;
    }

    public final boolean isNewError(@NonNull String key, @NonNull String error) {
        // The previous trace and its time are read under key+"_last" and key+"_last_time". A
        // missing time reads as 0, so the age check passes and the error counts as new.
        String last = Preferences.getInstance().getString(key + "_last" , null);
        if (last != null) {
            // A match is a substring test, so a trace that contains the last one also counts as a
            // repeat.
            if (error.contains(last)) {
                long time = Preferences.getInstance().getLong(key + "_last_time" , 0L);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A repeat saved 2 hours ago (7,200,000 ms)
                // is not new; one saved 25 hours ago (90,000,000 ms) is new again.
                return System.currentTimeMillis() - time > 24 * 60 * 60 * 1000;
            }
        }
        return true;
    }

    public final void sendReport(@NonNull String preferenceKey, @NonNull ErrorType type, @NonNull String reason, @Nullable AdResult2 adResult) {
        // Without an app context nothing is sent.
        if (MibeFen.getContext() == null) {
            return;
        }
        String error = Preferences.getInstance().getString(preferenceKey, null);
        // The crash types need a stored trace to send; other types go on even when error is null.
        if (error == null) {
            if (type == ErrorType.SDK_CRASH || type == ErrorType.APP_CRASH) {
                return;
            }
        }
        // This branch only changes the reason text; the stored error itself is left unchanged.
        if (type == ErrorType.SDK_EXCEPTION) {
            // SDK exceptions get the SDK description put in front of the reason.
            reason = SdkConstants.instance.getDescription().toString() + "\n" + reason;
        }
        if (adResult == null) {
            // A missing result is replaced by one with an empty string, so setDetails always has a
            // target.
            adResult = new AdResult2("", null);
        }
        // The stored trace is passed through ClassUtils.substring with bounds 0 and 5000 before it
        // becomes the details.
        adResult.setDetails(ClassUtils.substring(error, 0, 5000));
        CrashSender.send(preferenceKey, type, reason, "", adResult);
    }

}
