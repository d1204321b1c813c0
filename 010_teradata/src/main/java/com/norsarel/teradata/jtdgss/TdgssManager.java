/*
 * A single shared GSSManager that lists the four mechanism OIDs from TdgssConfigApi but can create
 * nothing. Every name, credential, context and provider method throws the BAD_MECH GSSException
 * that unavailable builds, so any caller asking for a usable mechanism is refused. getMechsForName
 * answers with an empty array instead of failing, and InquireLibraryVersion reports release
 * 1.0.0.0.
 */
package com.norsarel.teradata.jtdgss;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Stand-in for the security library's GSS manager. It knows the logon mechanisms by OID and name
 * (TdgssConfigApi), but no mechanism implementation is installed here, so every call that needs
 * one (names, credentials, contexts) fails with GSSException.BAD_MECH and the logon stays refused.
 */
public class TdgssManager extends GSSManager {
    /**
     * Created when the class loads and holding no fields, so getInstance gives every caller this
     * same object.
     */
    private static final TdgssManager instance = new TdgssManager();

    public static GSSManager getInstance() {
        return instance;
    }

    public static TdgssVersion InquireLibraryVersion() {
        return new TdgssVersion(1, 0, 0, 0);
    }

    /**
     * mechOids builds a new array on each call, so a caller may change the result without
     * affecting later calls.
     */
    public Oid[] getMechs() {
        return TdgssConfigApi.mechOids();
    }

    public Oid[] getNamesForMech(Oid mech) throws GSSException {
        throw unavailable(mech);
    }

    /**
     * Returns an empty array instead of throwing, so a name-type query finds no mechanism rather
     * than failing.
     */
    public Oid[] getMechsForName(Oid nameType) {
        return new Oid[0];
    }

    public GSSName createName(String name, Oid nameType) throws GSSException {
        throw unavailable(null);
    }

    public GSSName createName(byte[] name, Oid nameType) throws GSSException {
        throw unavailable(null);
    }

    public GSSName createName(String name, Oid nameType, Oid mech) throws GSSException {
        throw unavailable(mech);
    }

    public GSSName createName(byte[] name, Oid nameType, Oid mech) throws GSSException {
        throw unavailable(mech);
    }

    public GSSCredential createCredential(int usage) throws GSSException {
        throw unavailable(null);
    }

    public GSSCredential createCredential(GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        throw unavailable(mech);
    }

    public GSSCredential createCredential(GSSName name, int lifetime, Oid[] mechs, int usage) throws GSSException {
        throw unavailable(null);
    }

    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential cred, int lifetime) throws GSSException {
        throw unavailable(mech);
    }

    public GSSContext createContext(GSSCredential cred) throws GSSException {
        throw unavailable(null);
    }

    public GSSContext createContext(byte[] interProcessToken) throws GSSException {
        throw unavailable(null);
    }

    public void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        throw unavailable(mech);
    }

    public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        throw unavailable(mech);
    }

    /**
     * This method returns the exception instead of throwing it, so each caller writes throw
     * unavailable(...) and the compiler sees that the method ends. mech is null for the overloads
     * without one, and concatenation then puts "null" in the message.
     */
    private static GSSException unavailable(Oid mech) {
        return new GSSException(GSSException.BAD_MECH, 0, "no implementation of mechanism " + mech + " is installed");
    }
}
