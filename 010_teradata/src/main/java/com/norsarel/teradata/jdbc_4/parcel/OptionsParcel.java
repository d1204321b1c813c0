package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Options of a request: its mode, 'E' (69) execute, 'P' (80) prepare only (column descriptions,
 * no rows) or 'B' (66) both (column descriptions and rows).
 */
public class OptionsParcel extends Parcel {
    private final byte mode;
    private byte print, spl;

    public OptionsParcel(byte mode, Log log) {
        super(log);
        this.mode = mode;
    }

    /** For a CREATE PROCEDURE: print its text ('P' or 'N'), keep its SPL source ('Y' or 'N'). */
    public void setProcedureOptions(byte print, byte spl) {
        this.print = print;
        this.spl = spl;
    }

    public TDPacketStream toStream() {
        ParcelFactory.Body body = new ParcelFactory.Body().i8(mode);
        // The two procedure bytes are written only when setProcedureOptions gave a nonzero print
        // byte. Otherwise the body is the mode byte alone.
        if (print != 0)
            body.i8(print).i8(spl);
        return ParcelFactory.write(this, PCLOPTIONS, body);
    }
}
