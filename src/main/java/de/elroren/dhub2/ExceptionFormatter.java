/*
 * Turns a message and a throwable into text. formatException builds a readable multi-line report
 * with a truncated stack for the throwable and its direct cause. describeException builds a
 * one-line, pipe-separated signature.
 */
package de.elroren.dhub2;

public final class ExceptionFormatter {
    private static final int MAX_STACK_FRAMES = 8;

    private ExceptionFormatter() {
    }

    public static String formatException(String message, Throwable throwable) {
        if (throwable == null) {
            return message == null || message.isBlank() ? "Unknown exception." : message + ": unknown exception.";
        }

        StringBuilder builder = new StringBuilder();
        if (message != null && !message.isBlank()) {
            builder.append(message).append(": ");
        }
        appendExceptionHeader(builder, throwable);
        appendStackTrace(builder, throwable);

        Throwable cause = throwable.getCause();
        // Only the immediate cause is printed; the identity check guards against a throwable that
        // returns itself as its cause.
        if (cause != null && cause != throwable) {
            builder.append('\n').append("Caused by: ");
            appendExceptionHeader(builder, cause);
            appendStackTrace(builder, cause);
        }
        return builder.toString();
    }

    public static String describeException(String message, Throwable throwable) {
        if (throwable == null) {
            return message == null ? "" : message;
        }

        StackTraceElement[] stack = throwable.getStackTrace();
        String firstFrame = stack.length == 0 ? "" : stack[0].toString();
        // A null message becomes empty, but a null throwable message is concatenated as the text
        // "null". The signature uses the fully qualified class name and only the top frame, e.g.
        // "Load|java.io.IOException|disk full|Foo.bar(Foo.java:10)".
        return (message == null ? "" : message)
                + "|"
                + throwable.getClass().getName()
                + "|"
                + throwable.getMessage()
                + "|"
                + firstFrame;
    }

    private static void appendExceptionHeader(StringBuilder builder, Throwable throwable) {
        // Uses the simple class name, unlike describeException, which uses the fully qualified
        // one.
        builder.append(throwable.getClass().getSimpleName());
        String exceptionMessage = throwable.getMessage();
        if (exceptionMessage != null && !exceptionMessage.isBlank()) {
            builder.append(": ").append(exceptionMessage);
        }
    }

    private static void appendStackTrace(StringBuilder builder, Throwable throwable) {
        StackTraceElement[] stack = throwable.getStackTrace();
        // Prints at most MAX_STACK_FRAMES frames and summarises the rest: a 20-frame trace gives 8
        // "at" lines followed by "... 12 more".
        int frameCount = Math.min(MAX_STACK_FRAMES, stack.length);
        for (int i = 0; i < frameCount; i++) {
            builder.append('\n').append("  at ").append(stack[i]);
        }
        if (stack.length > frameCount) {
            builder.append('\n').append("  ... ").append(stack.length - frameCount).append(" more");
        }
    }
}
