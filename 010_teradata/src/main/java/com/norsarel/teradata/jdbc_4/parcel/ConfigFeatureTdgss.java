package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.TeraEncrypt;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * The client-config feature that tells the server the client's security library version.
 */
public class ConfigFeatureTdgss {
    public static final int FEATURE = Parcel.PCLCONFIGTDGSS;

    private final Log log;

    public ConfigFeatureTdgss(Log log) {
        this.log = log;
    }

    void writeTo(ParcelFactory.Body body) {
        // The feature code goes as 2 bytes, then the version as a 2-byte length and its bytes.
        body.i16(FEATURE).bytes(TeraEncrypt.getTDgssVersion());
    }
}
