package com.norsalor.bridgegate.importUtils.dr;

import com.norsalor.bridgegate.BridgeGateException;

/**
 * Thrown when a document repository (EDI, HL7, SEF) cannot be read.
 */
public class RepositoryException extends BridgeGateException {

    private static final long serialVersionUID = 1L;

    public RepositoryException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a database error, as the cause.
     */
    public RepositoryException(String message, Exception cause) {
        super(message, cause);
    }
}
