package com.norsarel.teradata.jtdgss;

/**
 * One numbered property of a logon mechanism (1 enabled, 16 client default, ...).
 */
public class TdgssMechProp {
    /**
     * Index and value are fixed when the object is made; callers can only read them.
     */
    private final int index;
    private final String value;

    public TdgssMechProp(int index, String value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
