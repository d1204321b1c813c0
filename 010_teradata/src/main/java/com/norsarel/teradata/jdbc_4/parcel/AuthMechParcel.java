/*
 * Decodes one logon mechanism the server offers: a one-byte default flag, then the mechanism's OID
 * as length-prefixed ASCII text, whatever the session character set. The OID is available both as
 * that text and as a parsed GSS-API Oid.
 */
package com.norsarel.teradata.jdbc_4.parcel;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * A logon mechanism the server offers, by OID, and whether it is the server's default.
 */
public class AuthMechParcel extends Parcel {
    private boolean defaultMechanism;
    private String mechOid;

    public boolean isDefaultMechanism() {
        return defaultMechanism;
    }

    public String getMechOidString() {
        return mechOid;
    }

    /**
     * Parses the stored text anew on each call; text that is not a valid OID comes out as an
     * IllegalArgumentException carrying that text.
     */
    public Oid getMechOid() {
        try {
            return new Oid(mechOid);
        } catch (GSSException e) {
            throw new IllegalArgumentException(mechOid, e);
        }
    }

    public AuthMechParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        defaultMechanism = stream.get() != 0;
        mechOid = ParcelFactory.text(stream, "ASCII");
    }
}
