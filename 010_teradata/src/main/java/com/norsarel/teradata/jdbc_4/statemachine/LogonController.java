/*
 * Drives the logon through three send-and-receive rounds on one pooled packet, storing each answer
 * on the session so that the next round can use it. The mechanisms offered in the first round feed
 * chooseMechanism, and its choice together with the encryption flag of the assign round decides
 * whether a TeraEncrypt is set up before the last round. Each round goes through exchange, which
 * writes the packet, reuses it to read the reply and collects every parcel before any is examined.
 * A stray parcel is turned by unexpected into the exception that ends the logon.
 */
package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.TeraEncrypt;
import com.norsarel.teradata.jdbc_4.LogonInformation;
import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.parcel.AssignParcel;
import com.norsarel.teradata.jdbc_4.parcel.AssignRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.AuthMechParcel;
import com.norsarel.teradata.jdbc_4.parcel.ClientConfigParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigFeatureTdgss;
import com.norsarel.teradata.jdbc_4.parcel.ConfigParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConnectParcel;
import com.norsarel.teradata.jdbc_4.parcel.FailureParcel;
import com.norsarel.teradata.jdbc_4.parcel.GtwConfigParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonDataParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonSequenceNumberParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SessionOptionsParcel;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import org.ietf.jgss.Oid;

/**
 * Logs a session on, as the FastLoad logon does: the config exchange (client config, answered by
 * config, gateway config and logon mechanisms), the choice of the logon mechanism, the assign
 * request (answered with the session number and whether the password must be encrypted), then
 * the connect request with logon, session options, connect and logon data parcels.
 */
public class LogonController {
    private final LogonInformation logon;
    private final TDSession session;

    public LogonController(LogonInformation logon, TDSession session) {
        this.logon = logon;
        this.session = session;
    }

    public void run() throws JDBCException {
        TDNetworkIOIF io = session.getIO();
        TDPacket packet = session.getPacket();
        try {
            packet.clear();
            packet.newLanHeader();
            // The first round uses kind 10 and host character set -1, where later rounds take the
            // session's character set code through newPacket.
            packet.setLANKind((byte) 10);
            packet.setByteVar((byte) 7);
            packet.setHostCharSet((byte) -1);
            ClientConfigParcel clientConfig = new ClientConfigParcel(session.getLog());
            clientConfig.addFeature(new ConfigFeatureTdgss(session.getLog()));
            packet.addParcel(clientConfig);
            // The session collects the server's configuration, its UTF credential support and each
            // offered mechanism; the oid of the default mechanism is also kept for
            // chooseMechanism.
            for (Parcel p : exchange(packet, io)) {
                if (p instanceof ConfigRspParcel) session.setConfigResponse((ConfigRspParcel) p);
                else if (p instanceof GtwConfigParcel) session.setUTF_CredentialSupported(((GtwConfigParcel) p).isUTF_CredentialSupported());
                else if (p instanceof AuthMechParcel) {
                    AuthMechParcel am = (AuthMechParcel) p;
                    session.addServerAuthMech(new AuthMechanism(am.getMechOid()));
                    if (am.isDefaultMechanism()) session.setServerDefaultAuthMethodOid(am.getMechOid());
                } else unexpected(p);
            }
            // Has to run after the config round, because it reads the mechanisms just stored on
            // the session.
            chooseMechanism();

            // The header carries the session number the session held before this round; the answer
            // to this round supplies the new one.
            newPacket(packet, (byte) 1);
            packet.setByteVar((byte) 7);
            AssignParcel assign = new AssignParcel(session.getCharSet(), session.getLog());
            assign.setUserName(logon.getUserName());
            packet.addParcel(assign);
            packet.addParcel(new ConfigParcel(session.getCharSet(), session.getLog()));
            for (Parcel p : exchange(packet, io)) {
                if (p instanceof AssignRspParcel) session.setAssignRspParcel((AssignRspParcel) p);
                else if (p instanceof ConfigRspParcel) session.setConfigResponse((ConfigRspParcel) p);
                else unexpected(p);
            }
            // Session number and password encryption flag come from the LAN header of the answer,
            // which exchange left in packet.
            session.setSessionNum(packet.getLANSessionNumber());
            session.setEncryptPassword(packet.getEncryption());
            // A chosen mechanism gives a TeraEncrypt for that mechanism's name; password
            // encryption alone gives one without a name. Asking for LOGMECH or ENCRYPTDATA when
            // neither applies fails with TJ344 naming the setting.
            if (session.getEncryptPassword() || session.hasAuthMethod()) {
                // The password is encrypted in a security context; it also checks that a
                // mechanism can be had and refuses the logon if not.
                session.setTeraEncrypt(session.hasAuthMethod()
                        ? new TeraEncrypt(session, session.getAuthMethod().getName()) : new TeraEncrypt(session));
                packet.setEncrypted();
            } else if (session.getlogmech() != null || session.getEncryptData()) {
                throw ErrorFactory.makeDriverJDBCException("TJ344", session.getlogmech() != null ? "LOGMECH" : "ENCRYPTDATA");
            }

            newPacket(packet, (byte) 3);
            // The connect round is marked encrypted only when the server asked for password
            // encryption.
            if (session.getEncryptPassword()) packet.setEncrypted();
            LogonParcel logonParcel = new LogonParcel(session.getCharSet(), session.getLog());
            logonParcel.setLogonInformation(logon);
            packet.addParcel(logonParcel);
            SessionOptionsParcel options = new SessionOptionsParcel(session.getLog());
            options.setSemantics(session.getTransactionSemantics());
            packet.addParcel(options);
            // The connect parcel is always encoded as ASCII, whatever the session character set.
            ConnectParcel connect = new ConnectParcel("ASCII", session.getLog());
            // Partition, logon sequence number and connect function all come from the URL
            // parameters.
            connect.setPartitionName(session.getURLParameters().getPartition());
            connect.setLogonSequenceNumber(session.getURLParameters().getLogonSequenceNumber());
            connect.setFunction(session.getURLParameters().getConnectFunction());
            packet.addParcel(connect);
            packet.addParcel(new LogonDataParcel(io, session.getLog()));
            // A logon sequence number is kept on the session, success and end-request are
            // accepted, and anything else, a failure included, ends the logon through unexpected.
            for (Parcel p : exchange(packet, io)) {
                if (p instanceof LogonSequenceNumberParcel) session.setLogonSequenceNumberParcel((LogonSequenceNumberParcel) p);
                else if (p.getFlavor() != Parcel.PCLSUCCESS && p.getFlavor() != Parcel.PCLENDREQUEST) unexpected(p);
            }
        } finally {
            // The packet goes back to the session on every path, including a refused logon.
            session.returnPacket(packet);
        }
    }

    /** Starts the next message of the logon in packet. */
    private void newPacket(TDPacket packet, byte kind) throws JDBCException {
        // Clearing first drops the previous round's answer, which exchange left in packet.
        packet.clear();
        packet.newLanHeader();
        packet.setLANKind(kind);
        packet.setHostCharSet(session.getTdSessionCharSetCode());
        packet.setSessionNumber(session.getSessionNum());
        // The session's authentication nonce goes into every header built here.
        packet.setAuthentication(session.getAuthenticationNonce());
    }

    /** Sends the packet and returns the parcels of the answer, which it holds from then on. */
    private java.util.List<Parcel> exchange(TDPacket packet, TDNetworkIOIF io) throws JDBCException {
        // Writes through the session's TeraEncrypt as it stands at the call, so the last round
        // uses the one set up after the assign round.
        packet.toStream().writeStream(io, session.getTeraEncrypt());
        // The same packet is cleared and refilled with the reply, so the request is gone once this
        // returns and the caller reads the reply header from packet.
        packet.clear();
        packet.getBuffer().readStream(io, session.getTeraEncrypt());
        packet.initParcelFactory(session.getCharSet());
        java.util.List<Parcel> parcels = new java.util.ArrayList<Parcel>();
        // All parcels are drained into the list before any is checked, so the whole reply is read
        // even when a later check throws.
        for (Parcel p; (p = packet.nextParcel()) != null; )
            parcels.add(p);
        return parcels;
    }

    /** A failure or error refuses the logon with the server's code and message; anything else is TJ305. */
    static void unexpected(Parcel p) throws JDBCException {
        // LogoffController uses this too; it throws on every path, so callers need no code after
        // it.
        if (p instanceof FailureParcel) {
            FailureParcel f = (FailureParcel) p;
            // The message gets the DBMS error prefix, and the SQL state is looked up from the
            // server's code.
            throw new JDBCException(Errors.DBMS_ERROR + f.getMsg(), Errors.getSQLState(f.getCode()), f.getCode());
        }
        // TJ305 carries the parcel's flavor number.
        throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(p.getFlavor()));
    }

    /** LOGMECH first, then the client default, then the server default, as in the FastLoad logon. */
    private void chooseMechanism() throws JDBCException {
        // Example: with no LOGMECH, a server that offers mechanisms and no client default, the
        // server's default oid is used, and if the server marked none the logon fails with TJ333.
        String logmech = session.getlogmech();
        Oid oid = null;
        if (logmech != null) {
            oid = TeraEncrypt.getOidForName(logmech);
            // An unknown LOGMECH name fails with TJ335 before the server's list is looked at.
            if (oid == null)
                throw ErrorFactory.makeDriverJDBCException("TJ335", logmech);
        } else if (session.serverHasAuthMechs()) {
            oid = TeraEncrypt.getClientDefaultMech(session.getLog());
            // The client default takes priority over the server default and is flagged on the
            // session.
            if (oid != null) session.setUsingClientDefaultMech(true);
            else oid = session.getServerDefaultAuthMethodOid();
            if (oid == null)
                throw ErrorFactory.makeDriverJDBCException("TJ333", "null");
        }
        // With no oid, or no mechanisms from the server, no auth method is set and run relies only
        // on the server's encryption flag.
        if (oid == null || !session.serverHasAuthMechs())
            return;
        for (Object m : session.getServerAuthMechs()) {
            // The oid must be one the server offered; a LOGMECH the client knows but the server
            // did not list ends with TJ341, naming it by its user name.
            if (oid.equals(((AuthMechanism) m).getOid())) {
                session.setAuthMethod(new AuthMechanism(oid));
                return;
            }
        }
        throw ErrorFactory.makeDriverJDBCException("TJ341", TeraEncrypt.getUserNameForOid(oid));
    }
}
