/*
 * Checked exception for faults from the server or the transport. It keeps an optional numeric code
 * and the ErrorCode mapped from it; a code of 0 means none was given.
 */
package net.valvodex.client;

public class ServerFault extends Exception {

    private final int code;
    private final ErrorCode errorCode;

    public ServerFault(int code, String message) {
        super(message);
        this.code = code;
        this.errorCode = ErrorCode.fromCode(code);
    }

    public ServerFault(ErrorCode errorCode, String message) {
        super(message);
        this.code = 0;
        this.errorCode = errorCode;
    }

    public ServerFault(String message) {
        super(message);
        this.code = 0;
        this.errorCode = ErrorCode.UNKNOWN;
    }

    /**
     * A null input gives null; any exception that is not a ServerFault maps to UNKNOWN.
     */
    public static ErrorCode errorCodeOf(Exception e) {
        if (e instanceof ServerFault)
            return ((ServerFault)e).getErrorCode();
        if (e != null) return ErrorCode.UNKNOWN;
        else return null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override

    public String getMessage() {
        // For example, new ServerFault(541, "x") reads "Server fault[541]: x"; the ErrorCode
        // constructor stores code 0, so its message has no brackets.
        return (code == 0 ? "Server fault: " : "Server fault[" + code + "]: ") + super.getMessage();
    }
}
