package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Options of a request: its mode, 'E' (69) execute, 'P' (80) prepare only (column descriptions,
 * no rows) or 'B' (66) both (column descriptions and rows).
 */
public class OptionsParcel extends Parcel {
    private final byte mode;

    public OptionsParcel(byte mode, Log log) {
        super(log);
        this.mode = mode;
    }

    public TDPacketStream toStream() {
        return ParcelFactory.write(this, PCLOPTIONS, new ParcelFactory.Body().i8(mode));
    }
}
