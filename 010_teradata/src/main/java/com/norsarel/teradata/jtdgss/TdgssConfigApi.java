package com.norsarel.teradata.jtdgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Stand-in for the security library's configuration: the logon mechanisms it names (TD1, TD2,
 * KRB5, LDAP) and their properties. With no mechanism installed, each is reported disabled
 * (property 1 "no") and none is the client default (property 16 "no").
 */
public class TdgssConfigApi {
    /**
     * Each row is a name, then an OID. getMechs returns the OIDs in this order.
     */
    private static final String[][] MECHS = {
        {"TD1", "1.3.6.1.4.1.191.1.1046.1.1"},
        {"TD2", "1.3.6.1.4.1.191.1.1046.1.2"},
        {"KRB5", "1.2.840.113554.1.2.2"},
        {"LDAP", "1.3.6.1.4.1.191.1.1046.1.6"},
    };

    /**
     * The strings are constants, so a GSSException here means a malformed entry; it is rethrown
     * unchecked.
     */
    static Oid[] mechOids() {
        Oid[] oids = new Oid[MECHS.length];
        try {
            for (int i = 0; i < MECHS.length; i++)
                oids[i] = new Oid(MECHS[i][1]);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
        return oids;
    }

    /** Logon name and OID of a mechanism; an unknown OID gives its own string as the name. */
    public String[] GetInforForMech(Oid mech) {
        for (int i = 0; i < MECHS.length; i++)
            if (MECHS[i][1].equals(mech.toString()))
                return new String[] {MECHS[i][0], MECHS[i][1]};
        return new String[] {mech.toString(), mech.toString()};
    }

    /** The properties of a mechanism, followed by the null that ends the list. */
    public TdgssMechProp[] InquirePropertiesForMech(String mechOid) {
        // Every OID gets the same answer. The trailing null tells the caller where the list ends.
        return new TdgssMechProp[] {new TdgssMechProp(1, "no"), new TdgssMechProp(16, "no"), null};
    }
}
