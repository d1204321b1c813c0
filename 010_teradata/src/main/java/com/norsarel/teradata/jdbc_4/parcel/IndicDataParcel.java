package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.PreparedParameter;
import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * One row of parameter values in indicator mode: the null bits (one per field, most significant
 * bit first), then the bytes of each field in order, a null field's too.
 */
public class IndicDataParcel extends Parcel {
    private final int dataLength;
    /**
     * The empty defaults make toStream write an empty body when nothing was set.
     */
    private PreparedParameter[] parameters = new PreparedParameter[0];
    private byte[] nullIndicatorBits = new byte[0];

    public IndicDataParcel(int dataLength, String charSet, Log log) {
        super(charSet, log);
        this.dataLength = dataLength;
    }

    public void setParameters(PreparedParameter[] parameters) {
        this.parameters = parameters;
    }

    public void setNullIndicatorBits(byte[] nullIndicatorBits) {
        this.nullIndicatorBits = nullIndicatorBits;
    }

    public TDPacketStream toStream() {
        ParcelFactory.Body body = new ParcelFactory.Body();
        // The null bits come first, then each parameter's bytes with no length or separator added.
        // Their order must therefore match the fields the bits count.
        body.raw(nullIndicatorBits);
        for (int i = 0; i < parameters.length; i++)
            body.raw(parameters[i].getBytes());
        return ParcelFactory.write(this, PCLINDICDATA, body);
    }
}
