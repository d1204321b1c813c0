package com.norsalor.bridgegate.exception;

/**
 * The operation is not supported by this implementation (for example a validator asked for a kind of
 * check it does not do).
 */
public class UnsupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it. This form uses a fixed general message.
     */
    public UnsupportedException() {
        super("This operation is not supported");
    }

    public UnsupportedException(String message) {
        super(message);
    }
}
