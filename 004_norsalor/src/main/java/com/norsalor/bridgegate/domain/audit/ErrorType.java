package com.norsalor.bridgegate.domain.audit;

/**
 * Defines the error types
 */
public enum ErrorType {
    /**
     * Each constant carries a fixed short code; fromString matches against these codes, not
     * against the constant names.
     */
    FUNCTION_GROUP_VALIDATION_ERROR ("FNCT_GRP_VAL_ERR"),
    TRANSACTION_SET_VALIDATION_ERROR ("TRN_SET_VAL_ERR"),
    SEGMENT_VALIDATION_ERROR ("SEG_VAL_ERR"),
    ELEMENT_VALIDATION_ERROR ("ELEM_VAL_ERR");

    /**
     * Final to ensure the enum value cannot be re-assigned
     */
    private final String value;

    public final String getValue() {
        return value;
    }

    /**
     * Returns the ErrorType whose value matches the given string, ignoring case
     * @param val String that you are looking for
     * @return ErrorType or null
     */
    public static ErrorType fromString(String val) {
        // A null input, or one that matches no code, returns null rather than throwing, so callers
        // must check the result.
        if (val != null) {
            for (ErrorType type : ErrorType.values()) {
                // Case is ignored, so "seg_val_err" resolves to SEGMENT_VALIDATION_ERROR.
                if (val.equalsIgnoreCase(type.value)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Initializes the fixed static value
     * @param value String of the Enum
     */
    private ErrorType(String value) {
        this.value = value;
    }
}
