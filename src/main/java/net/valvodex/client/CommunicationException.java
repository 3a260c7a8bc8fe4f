/*
 * Unchecked exceptions for communication failures. The base type wraps an underlying exception and
 * builds its message from that cause. The two nested subtypes carry a text detail instead of a
 * cause and build their own messages from it.
 */
package net.valvodex.client;

public class CommunicationException extends RuntimeException {

    private final String detail;

    public CommunicationException(Exception e) {
        super(e);
        this.detail = null;
    }

    /**
     * Private, so only the nested subtypes can create an instance that has a detail and no cause;
     * for those, getCause() returns null.
     */
    private CommunicationException(String detail) {
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        // The cause's toString() supplies both its class name and its message.
        return getCause() == null
                ? "Communication error "
                : "Communication error: " + getCause().toString();
    }

    public static class UnrecognizedReplyException extends CommunicationException {

        public UnrecognizedReplyException(String detail) {
            super(detail);
        }

        @Override
        public String getMessage() {
            // A null detail gives the bare label; for example, new
            // UnrecognizedReplyException("HTTP 404") reports "Unrecognized reply: HTTP 404".
            return super.detail == null
                    ? "Unrecognized reply"
                    : "Unrecognized reply: " + super.detail;
        }

    }

    public static class MissingStatementException extends CommunicationException {

        public MissingStatementException(String detail) {
            super(detail);
        }

        @Override
        public String getMessage() {
            return super.detail == null
                    ? "Missing expected statement"
                    : "Missing expected statement: " + super.detail;
        }

    }
}
