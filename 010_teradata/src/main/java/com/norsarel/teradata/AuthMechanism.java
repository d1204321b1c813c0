package com.norsarel.teradata;

import com.norsarel.teradata.jdbc.fastload.FastLoadTeraEncrypt;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A logon mechanism, named by its OID; its user name is the logon name (LOGMECH=...) that the
 * security configuration gives it.
 */
public class AuthMechanism {
    private final Oid oid;

    public AuthMechanism(Oid oid) {
        this.oid = oid;
    }

    /**
     * Parsing the dotted string can fail with GSSException. The other constructor takes an Oid
     * that is already parsed.
     */
    public AuthMechanism(String oid) throws GSSException {
        this(new Oid(oid));
    }

    public Oid getOid() {
        return oid;
    }

    /** The OID as a string, as the security context is created from it. */
    public String getName() {
        return oid.toString();
    }

    /**
     * The logon name is looked up by OID on each call and is not stored here.
     */
    public String getUserName() {
        return FastLoadTeraEncrypt.getUserNameForOid(oid);
    }
}
