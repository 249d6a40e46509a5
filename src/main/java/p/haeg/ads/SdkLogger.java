/*
 * Sends the SDK's java.util.logging output to Android logcat. The static block sets up one named
 * logger that accepts all levels, uses no parent handlers, and has one LogcatHandler filtering at
 * FINE. The logSevere, logWarning and logConfig methods log through that logger. The handler maps
 * each record's level to a logcat priority and prints the message with any stack trace.
 */
package p.haeg.ads;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.WeakHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class SdkLogger {
    public static final Logger log = Logger.getLogger("com.mibefen.sdk");
    public static final LogcatHandler handler;

    static {
        // Without parent handlers, records skip the root handlers and reach logcat only once,
        // through this handler.
        log.setUseParentHandlers(false);
        log.setLevel(Level.ALL);
        handler = new LogcatHandler();
        // The logger passes every level, but the handler drops anything below FINE. Example: a
        // FINER record fails isLoggable and is not printed.
        handler.setLevel(Level.FINE);
        LogManager.getLogManager().addLogger(log);
        attachHandler(log, handler);
    }

    public static void logException(Exception t) {
    }

    public static void logSevere(String message) {
        logSevere(message, (Throwable) null);
    }

    public static void logWarning(String message) {
        logWarning(message, (Throwable) null);
    }

    public static void logException(Throwable t) {
    }

    public static void logSevere(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }

    public static void logWarning(String message, Throwable t) {
        log.log(Level.WARNING, message, t);
    }

    public static void logConfig(String message) {
        logConfig(message, (Throwable) null);
    }


    public static void logConfig(String message, Throwable t) {
        log.log(Level.CONFIG, message, t);
    }

    /**
     * Attaches the specified handler to the specified logger if the handler
     * isn't already attached to the logger.
     */
    public static void attachHandler(@NonNull final Logger aLogger, @NonNull final Handler aHandler) {
        // LogcatHandler does not override equals, so this compares identity; attaching the same
        // handler again adds nothing.
        for (final Handler h : aLogger.getHandlers()) {
            if (h.equals(aHandler)) {
                return;
            }
        }
        aLogger.addHandler(aHandler);
    }

    public static final class LogcatHandler extends Handler {
        /**
         * The seven standard levels are keys; FINEST, FINER and FINE all map to VERBOSE.
         */
        public static final WeakHashMap<Level, Integer> levelPriorities =
                new WeakHashMap<>(7);

        static {
            levelPriorities.put(Level.FINEST, Log.VERBOSE);
            levelPriorities.put(Level.FINER, Log.VERBOSE);
            levelPriorities.put(Level.FINE, Log.VERBOSE);

            levelPriorities.put(Level.CONFIG, Log.DEBUG);

            levelPriorities.put(Level.INFO, Log.INFO);
            levelPriorities.put(Level.WARNING, Log.WARN);
            levelPriorities.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(@NonNull final LogRecord aRecord) {
            if (isLoggable(aRecord)) {
                int priority = Log.VERBOSE;
                // Levels not in the map, such as ALL or a custom Level, fall back to VERBOSE.
                if (levelPriorities.containsKey(aRecord.getLevel())) {
                    priority = levelPriorities.get(aRecord.getLevel());
                }
                // The raw message is used without a formatter, so parameters are not substituted;
                // a null message prints as "null".
                String message = aRecord.getMessage() + "\n";

                final Throwable tr = aRecord.getThrown();
                if (tr != null) {
                    message += Log.getStackTraceString(tr);
                }

                Log.println(priority, "[MibeFenSDK]", message);
            }
        }
    }
}
