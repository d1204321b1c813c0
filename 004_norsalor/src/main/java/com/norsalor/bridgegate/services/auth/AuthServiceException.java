package com.norsalor.bridgegate.services.auth;

/**
 * An authentication service cannot be made or used (missing or invalid parameters).
 */
public class AuthServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the failure underneath as the cause.
     */
    public AuthServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
