package com.norsalor.bridgegate.security;

/**
 * The licence cannot be used: missing, unreadable, expired, or issued for another machine.
 */
public class InvalidLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }

    /**
     * Keeps the read or parse error underneath as the cause.
     */
    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
