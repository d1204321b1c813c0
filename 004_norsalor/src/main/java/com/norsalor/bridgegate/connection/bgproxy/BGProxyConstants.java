/*
 * Holds the fixed values used by the proxy connection code: the proxy action names,
 * control-character delimiters, proxy target names, and folder paths under the controller's AS2
 * root. The paths are concatenated once, at class initialization, so AS2Root must be set before
 * any code first touches this class.
 */
package com.norsalor.bridgegate.connection.bgproxy;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;

public class BGProxyConstants {
    /**
     * DEL, GET, PUT and TEST each have a matching ACK value.
     */
    static public enum ACTION { ECHO, DEL, GET, LISTAS2INBOX, PUT, TEST, DELFILE, DELACK, GETACK, AS2INBX, PUTACK, TESTACK };
    static public final String fileDelim = "\u001C";
    static public final String headersDelim = "\u001F";
    static public final String nul = String.valueOf(Character.toChars(0));

    static public final String BGPROXY_RESP = "_XX";
    static public final String BGPROXY_AS2SERVER = "AS2SERVER";
    static public final String BGPROXY_FTPSERVER = "FTPSERVER";
    static public final String BGPROXY_SSHSERVER = "SSHSERVER";
    static public final String LOCAL_AS2SERVER_INBOX_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "inbox" + File.separator;
    static public final String LOCAL_AS2SERVER_OUTBOX_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "outbox" + File.separator;
    /**
     * The error folder sits inside the inbox; a root of "/data/as2" gives
     * "/data/as2/inbox/error/".
     */
    static public final String LOCAL_AS2SERVER_ERRORBOX_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "inbox" + File.separator + "error" + File.separator;
    static public final String AS2SERVER_BGPROXY_ROOT_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "bgproxy";
    static public final String BGPROXY_AS2SERVER_TEMP_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "bgproxy" + File.separator;
    /**
     * The pending folder is nested under the same folder as the temp path.
     */
    static public final String BGPROXY_AS2SERVER_PENDING_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "bgproxy" + File.separator + "pending" + File.separator;

}
