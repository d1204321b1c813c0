package com.norsarel.teradata.jtdgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A name made by a logon mechanism; the name types below say how the logon data is given to it.
 */
public abstract class TdgssName implements GSSName {
    public static final Oid GSS_C_NT_TDAT_MECHDATA = oid("1.3.6.1.4.1.191.1.1046.2.1");
    public static final Oid GSS_C_NT_TDAT_MECHDATA_UTF8 = oid("1.3.6.1.4.1.191.1.1046.2.2");
    public static final Oid GSS_C_NT_TDAT_MECHDATA_UTF16 = oid("1.3.6.1.4.1.191.1.1046.2.3");

    /**
     * A malformed literal fails the class's static initialization, so no constant is ever left
     * null.
     */
    private static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}
