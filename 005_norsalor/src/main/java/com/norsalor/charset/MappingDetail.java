/*
 * Immutable-reference pair of source and destination byte arrays, stored as passed. Only this
 * package can construct one.
 */
package com.norsalor.charset;

import java.io.Serializable;

public class MappingDetail implements Serializable {
    private static final long serialVersionUID  = 1L;

    public final byte[] srcBytes;
    public final byte[] destBytes;

    /* package-private for instantiation */
    MappingDetail( byte[] _srcBytes, byte[] _destBytes ) {
        srcBytes    = _srcBytes;
        destBytes   = _destBytes;
    }

}
