/*
 * Drives a SSLSessionReuseFTPSClient through the same create, connect and disconnect sequence as
 * SSLFTPConnection. It has its own volatile ftps field, which hides the parent's, and overrides
 * getClient and setClient so that both use that field. The inherited no-argument createClient
 * calls the overridden two-argument createClient, so lazy creation builds the session-reuse
 * client. connect and disconnect iterate safeCast to SSLSessionReuseFTPSClient, so they operate on
 * that type.
 */
package com.norsalor.bridgegate.connection;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class SSLSessionReuseFTPConnection extends SSLFTPConnection {

    // TODO: This should be moved to abstract class
    private static int TIMEOUT = 30000;// 30 Second Timeout

    // This needs to be set volatile because we need to check again within a
    // synchronize block
    private volatile SSLSessionReuseFTPSClient ftps = null;

    /**
     * Reached from getClient through the inherited no-argument createClient, which passes protocol
     * "SSL" and sets implicit mode from the "IMPLICIT" strategy. It applies the same settings as
     * the parent: host-name checking, the custom listing parser and this object as command
     * listener.
     */
    public void createClient(final String protocol, final boolean isImplicit) {
        final SSLSessionReuseFTPSClient newClient = new SSLSessionReuseFTPSClient(protocol, isImplicit);
        newClient.setTrustManager(null);
        newClient.setEndpointCheckingEnabled(true);
        newClient.setParserFactory(new BridgeGateFTPFileEntryParserFactory());
        newClient.addProtocolCommandListener(this);
        setClient(newClient);
    }

    /**
     * This override is needed because ftps here hides the parent's field. The inherited getClient
     * would read the parent field, which this class's setClient never writes.
     */
    public Object getClient() {

        if (this.ftps == null) {
            synchronized (this) {
                if (this.ftps == null) {
                    createClient();
                }
            }
        }
        return this.ftps;
    }

    /**
     * A plain FTPSClient is rejected here with BridgeGateException, even though the parent's
     * setClient accepts it.
     */
    public void setClient(final FTPClient client) {
        if (client instanceof SSLSessionReuseFTPSClient) {
            this.ftps = (SSLSessionReuseFTPSClient) client;
        } else if (client == null) {
            this.ftps = null;
        } else {
            throw new BridgeGateException("Attempting to set FTP SSL client as " + client.getClass().getName());
        }
    }

    public void connect() throws BridgeGateException {

        int port = 21;
        String hostname = "";

        try {
            // The body runs for each element safeCast yields as a SSLSessionReuseFTPSClient. With
            // none, connect does nothing.
            for (final SSLSessionReuseFTPSClient client : GeneralUtil.safeCast(getClient(),
                    SSLSessionReuseFTPSClient.class)) {

                int _tmp_ftpssl_timeout =
                        BridgeGateController.getInstance().getFtpSSLTimeout();
                if (_tmp_ftpssl_timeout > 0) {
                    getWorkFlowItem().appendStatusMessage("FTP SSL TIMEOUT:" + _tmp_ftpssl_timeout);
                    TIMEOUT = _tmp_ftpssl_timeout;
                }

                // The host is split at its first colon, for example "files:2121" gives hostname
                // "files" and port 2121. Without a colon, port 21 is used.
                if (this.host.indexOf(":") != -1) {
                    hostname = this.host.substring(0, this.host.indexOf(":"));
                    String strPort = this.host.substring(this.host.indexOf(":") + 1);

                    try {
                        port = Integer.parseInt(strPort);
                    } catch (Exception e) {

                        // A bad port text is only logged and reported. The connection still goes
                        // to the parsed hostname on port 21.
                        getWorkFlowItem().appendStatusMessage(
                                LocalizedText.encodeKey("ERR_UNREC_PORT") + LocalizedText.encodeKey("_PORT_") + strPort);

                        Log.debug(this.getClass(),
                                LocalizedText.getLocalizedString("ERR_UNREC_PORT") + " " + strPort);
                    }
                }
                else {
                    hostname = this.host;
                }

                Log.debug(this.getClass(),
                        LocalizedText.getLocalizedString("MSG_CONNECTING") + " " + hostname + ":" + port + " - "
                                + this.user);

                getWorkFlowItem().appendStatusMessage(
                        LocalizedText.encodeKey("MSG_CONNECTING") + " " + hostname + ":" + port + " - " + this.user);

                // Must come before connect for the timeout to apply to the new socket.
                client.setDefaultTimeout(TIMEOUT);
                client.connect(hostname, port);

                // After connection attempt, you should check the reply code to
                // verify
                // success.
                int reply = client.getReplyCode();

                // Any non-2xx greeting closes the socket before throwing, so no half-open control
                // connection is left.
                if (!FTPReply.isPositiveCompletion(reply)) {
                    client.disconnect();
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("ERR_REFUSE_CONN_") + LocalizedText.encodeKey("ERR_CHK_CONN_") +
                                    LocalizedText.encodeKey("_HOST_") + hostname);
                    throw new BridgeGateException(
                            LocalizedText.encodeKey("ERR_REFUSE_CONN_") + LocalizedText.encodeKey("ERR_CHK_CONN_") +
                                    LocalizedText
                                            .encodeKey("_HOST_") + hostname);
                }

                // A null or empty account selects the two-argument login. Otherwise the account is
                // sent too.
                if ((this.account == null) || (this.account.length() == 0)) {
                    client.login(this.user, this.password);
                }
                else {
                    client.login(this.user, this.password, this.account);
                }

                String replyMessage = client.getReplyString();
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("_REPLY_MSG_") + replyMessage);

                // The post-login reply code decides success: 230 passes, while 530 throws with the
                // server's reply text.
                reply = client.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_REFUSE_CONN_") + replyMessage);
                }

                // PBSZ must precede PROT. PROT P protects data transfers over TLS.
                client.execPBSZ(0);
                client.execPROT("P");

                // Active mode needs exactly "FALSE"; everything else, including null, gives
                // passive mode.
                if ((this.pasv != null) && (this.pasv.equals("FALSE"))) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_ACTIVE_MODE"));
                    client.enterLocalActiveMode();
                }
                else {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_PASSIVE_MODE"));
                    client.enterLocalPassiveMode();
                }

                if ((BridgeGateController.getInstance().ftpsslClientMinPort > 0)
                        && (BridgeGateController.getInstance().ftpsslClientMaxPort > 0)) {
                    getWorkFlowItem().appendStatusMessage(
                            "ACTIVE PORT RANGE MIN PORT:" + BridgeGateController.getInstance().ftpsslClientMinPort
                                    + " MAX PORT:" + BridgeGateController.getInstance().ftpsslClientMaxPort);
                    client.setActivePortRange(BridgeGateController.getInstance().ftpsslClientMinPort,
                            BridgeGateController.getInstance().ftpsslClientMaxPort);
                }

                int fileType = FTPClient.BINARY_FILE_TYPE;

                // A null ascii setting gives false here, so transfers default to binary.
                if (Boolean.valueOf(this.ascii).booleanValue()) {
                    fileType = FTPClient.ASCII_FILE_TYPE;
                }

                if ("TRUE".equals(this.ascii)) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_SETTING_ASCII_MODE"));
                }
                else {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_SETTING_BINARY_MODE"));
                }
                client.setFileType(fileType);

            }

        } catch (BridgeGateException be) {
            // Keeps BridgeGateExceptions thrown above from being re-wrapped by the generic
            // handler.
            throw be;

        } catch (Exception e) {

            Log.debug(this.getClass(), e);
            Log.debug(this.getClass(), LocalizedText.getLocalizedString("_EXCEPTION_") + e.getMessage());

            // Stops further data before the wrapped exception is thrown. The message is the
            // hostname plus the exception text, or plus the ERR_FTP_NOT_SET key when that text is
            // null.
            setHasMoreData(false);
            String errMsg = hostname;

            if (e.getMessage() != null) {
                errMsg += " " + e.getMessage();
            }
            else {
                errMsg += LocalizedText.encodeKey("ERR_FTP_NOT_SET");
            }

            getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("ERR_CONN_SERV_") + errMsg);
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_CONN_SERV_") + errMsg, e);

        }

    }

    /**
     * Logout, socket close and clearing run in order. Clearing lets getClient build a new client
     * later, but it is skipped if logout or disconnect throws.
     */
    public void disconnect() throws Exception {

        for (final SSLSessionReuseFTPSClient client : GeneralUtil.safeCast(getClient(),
                SSLSessionReuseFTPSClient.class)) {
            getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_DISCONNECTING"));

            Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_DISCONNECTING"));
            client.logout();

            client.disconnect();

            setClient(null);
        }
    }
}
