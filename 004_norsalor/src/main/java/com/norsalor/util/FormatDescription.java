package com.norsalor.util;

import java.io.Serializable;

/**
 * The format found for some data: its short name (ZIP, GZ, PDF, PNG...), its MIME type and whether it is
 * binary (not text).
 */
public class FormatDescription implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String shortName, mimeType;
    private final boolean binary;

    public FormatDescription(String shortName, String mimeType, boolean binary) {
        this.shortName = shortName;
        this.mimeType = mimeType;
        this.binary = binary;
    }

    public String getShortName() { return shortName; }
    public String getMimeType() { return mimeType; }
    public boolean isBinary() { return binary; }

    @Override
    public String toString() {
        return shortName + " (" + mimeType + ")";
    }
}
