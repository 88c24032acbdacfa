/*
 * Routes reported exceptions to a single installable handler. While no handler is set, it buffers
 * up to MAX_PENDING reports and replays them oldest first once a handler arrives. The class lock
 * guards the handler and the buffer, but handlers are always called outside that lock.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.List;

public final class ErrorReporter {
    private static final int MAX_PENDING = 50;
    private static final List<PendingException> pendingExceptions = new ArrayList<>();

    private static ExceptionHandler exceptionHandler;

    public interface ExceptionHandler {
        void logException(String message, Throwable throwable);
    }

    private static final class PendingException {
        private final String message;
        private final Throwable throwable;

        private PendingException(String message, Throwable throwable) {
            this.message = message;
            this.throwable = throwable;
        }
    }

    private ErrorReporter() {
    }

    public static void setExceptionHandler(ExceptionHandler handler) {
        List<PendingException> pending;
        synchronized (ErrorReporter.class) {
            exceptionHandler = handler;
            pending = new ArrayList<>(pendingExceptions);
            // Passing null still empties the buffer, so reports buffered up to that point are
            // dropped.
            pendingExceptions.clear();
        }
        if (handler != null) {
            for (PendingException pendingException : pending) {
                handler.logException(pendingException.message, pendingException.throwable);
            }
        }
    }

    /**
     * Clears only when the given handler is the one currently installed, so an older owner cannot
     * remove a newer handler.
     */
    public static void clearExceptionHandler(ExceptionHandler handler) {
        synchronized (ErrorReporter.class) {
            if (exceptionHandler == handler) {
                exceptionHandler = null;
            }
        }
    }

    public static void reportException(String message, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        ExceptionHandler handler;
        synchronized (ErrorReporter.class) {
            handler = exceptionHandler;
            if (handler == null) {
                // When the buffer is full, the oldest report is removed, so the newest 50 survive.
                if (pendingExceptions.size() >= MAX_PENDING) {
                    pendingExceptions.remove(0);
                }
                pendingExceptions.add(new PendingException(message, throwable));
                return;
            }
        }
        // Called after releasing the lock, so a slow or re-entrant handler does not block other
        // reporters.
        handler.logException(message, throwable);
    }
}
