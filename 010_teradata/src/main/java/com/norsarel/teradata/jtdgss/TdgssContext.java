/*
 * Abstract security context of a logon mechanism, with no fields or code of its own: every member
 * is an abstract method that a concrete mechanism must implement. The signatures follow the shape
 * of org.ietf.jgss.GSSContext. Byte input comes as an array with an offset and a length, results
 * come back as byte arrays, and failures are reported as GSSException.
 */
package com.norsarel.teradata.jtdgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The security context of a logon mechanism: the token exchange of the logon and the wrapping of
 * the data afterwards. Only a mechanism supplies one (see TdgssManager).
 */
public abstract class TdgssContext {
    public abstract boolean isEstablished();
    public abstract byte[] initSecContext(byte[] token, int offset, int len) throws GSSException;
    public abstract byte[] wrap(byte[] data, int offset, int len, MessageProp prop) throws GSSException;
    public abstract byte[] unwrap(byte[] data, int offset, int len, MessageProp prop) throws GSSException;
    /**
     * The seven request setters each pair with a get...State getter below, except integrity, which
     * has no getter.
     */
    public abstract void requestSequenceDet(boolean b) throws GSSException;
    public abstract void requestCredDeleg(boolean b) throws GSSException;
    public abstract void requestAnonymity(boolean b) throws GSSException;
    public abstract void requestReplayDet(boolean b) throws GSSException;
    public abstract void requestMutualAuth(boolean b) throws GSSException;
    public abstract void requestConf(boolean b) throws GSSException;
    public abstract void requestInteg(boolean b) throws GSSException;
    public abstract boolean getAnonymityState();
    public abstract boolean getConfState();
    public abstract boolean getCredDelegState();
    public abstract int getLifetime();
    public abstract Oid getMech() throws GSSException;
    public abstract boolean getMutualAuthState();
    public abstract boolean getReplayDetState();
    public abstract boolean getSequenceDetState();
    public abstract GSSName getSrcName() throws GSSException;
    public abstract GSSName getTargName() throws GSSException;
    public abstract boolean isProtReady();
}
