package com.norsalor.bridgegate.validator;

/**
 * Thrown when a value fails a validation rule.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
