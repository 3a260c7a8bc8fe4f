package net.valvodex.client;

/**
 * Error kinds with the numeric codes the server sends.
 */
public enum ErrorCode {

    // General error, usually none-specific
    // or unable to determine error code
    UNKNOWN(500),

    // Used to indicate that specific functionality is not implemented.
    UNIMPLEMENTED(501),

    // Failed to establish connection to server
    NO_CONNECTION(502),

    // The service is not yet ready
    SERVICE_NOT_READY(504),

    // The service is blocked
    SERVICE_BLOCKED(505),

    // User authentication required
    AUTHENTICATION_REQUIRED(511),

    // Invalid method's parameters.
    INVALID_PARAMETERS(521),

    // The command execution request was expired
    REQUEST_EXPIRED(522),

    // The client request execution failed (probably server fault)
    REQUEST_FAILED(523),

    // The method execution denied, more
    // privileges required
    ACCESS_DENIED(525),

    // The user doesn't have necessary privileges
    // to perform current action.
    NO_PRIVILEGES(526),

    // Authentication attempt failed, correct credentials required
    AUTHENTICATION_FAILED(530),

    // The corresponding user is blocked
    USER_BLOCKED(531),

    // The corresponding user was not yet activated and
    // can not be used for session creation.
    USER_NOT_CREATED(532),

    // Session is in an inconsistent state
    SESSION_INCONSISTENT_STATE(540),

    // Session was expired
    SESSION_EXPIRED(541),

    // Session is valid, but server session was expired,
    // refresh of server session required.
    SESSION_REFRESH_REQUIRED(542),

    /**
     * The lone semicolon ends the constant list, so new constants go above it.
     */
    ;

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan in which the first match wins, so each code must stay unique. Any unlisted
     * value, such as 503 or 0, maps to UNKNOWN.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) return errorCode;
        }
        return UNKNOWN;
    }
}
