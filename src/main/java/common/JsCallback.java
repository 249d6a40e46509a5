/*
 * An immutable value object holding a numeric code and two messages, whose toString joins them
 * into one line.
 */
package common;

/**
 * Error or info object handed to the paywall and billing callbacks (the second parameter of every
 * PaymentProvider callback): a code, a message and a second message. A null one means success.
 */
public class JsCallback {

    private final int code;
    public final String message;
    private final String secondMessage;

    public JsCallback(int code, String message, String secondMessage) {
        this.code = code;
        this.message = message;
        this.secondMessage = secondMessage;
    }

    /**
     * Example: code 1, "no default paywall found" and no second message give
     * "1: no default paywall found".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(code).append(": ").append(message);
        // The second message is added in parentheses only when it is non-null and non-empty. For
        // example, code 2, "failed" and "timeout" give "2: failed (timeout)". A null message is
        // appended by StringBuilder as the text "null", so code 1 with a null message gives "1:
        // null".
        if (secondMessage != null && !secondMessage.isEmpty()) {
            sb.append(" (").append(secondMessage).append(")");
        }
        return sb.toString();
    }
}
