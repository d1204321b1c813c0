package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Session options of a logon: the transaction semantics.
 */
public class SessionOptionsParcel extends Parcel {
    /**
     * 'D' leaves the transaction semantics to the server when the session sets none.
     */
    private char semantics = 'D';

    /** Transaction semantics: 'A' (ANSI), 'T' (Teradata) or 'D' (the server's default). */
    public void setSemantics(char semantics) {
        this.semantics = semantics;
    }

    public SessionOptionsParcel(Log log) {
        super(log);
    }

    public TDPacketStream toStream() {
        // The semantics character is the parcel's only field.
        return ParcelFactory.write(this, PCLSESSOPT, new ParcelFactory.Body().i8(semantics));
    }
}
