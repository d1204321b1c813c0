package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Describes the fields of the data parcels that follow it: for each, its type code and its length
 * (the size of a fixed-length field; variable-length fields carry a 2-byte length prefix).
 */
public class DataInfoParcel extends Parcel {
    private final int[] types;
    private final long[] lengths;

    /**
     * The arrays are kept as given, not copied. lengths must have at least as many entries as
     * types, or toStream throws.
     */
    public DataInfoParcel(int[] types, long[] lengths, Log log) {
        super(log);
        this.types = types;
        this.lengths = lengths;
    }

    public TDPacketStream toStream() {
        ParcelFactory.Body body = new ParcelFactory.Body().i16(types.length);
        for (int i = 0; i < types.length; i++)
            body.i16(types[i]).i32((int) Math.min(lengths[i], Integer.MAX_VALUE));
        return ParcelFactory.write(this, PCLDATAINFO, body);
    }
}
