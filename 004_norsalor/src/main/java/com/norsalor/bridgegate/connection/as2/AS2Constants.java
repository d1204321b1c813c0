/*
 * Holds the fixed values shared by the AS2 connection code: enums for message direction, action,
 * id type and status, control-character delimiters, proxy target names, and folder paths under the
 * controller's AS2 root. The path strings are built once, when this class is first initialized, so
 * the controller's AS2Root must already hold its final value by then.
 */
package com.norsalor.bridgegate.connection.as2;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;

public class AS2Constants {
    static public enum DIRECTION { IN, OUT};
    static public enum ACTION { ECHO, PING, PDC, SEND};
    static public enum ID_TYPE { BGXML, UNKNOWN };
    static public enum MSGSTATUS { MISSING_PRTNRSHP, RCVD, SENT, RCVD_FAILED, SEND_FAILED };
    static public final String fileDelim = "\u001C";
    static public final String headersDelim = "\u001F";
    static public final String nul = String.valueOf(Character.toChars(0));

    static public final String BGPROXY_RESP = "_XX";
    static public final String BGPROXY_AS2SERVER = "AS2SERVER";
    static public final String BGPROXY_FTPSERVER = "FTPSERVER";
    static public final String BGPROXY_SSHSERVER = "SSHSERVER";
    /**
     * The trailing separator lets callers append a file name directly; a root of "/data/as2" on
     * Unix gives "/data/as2/inbox/".
     */
    static public final String LOCAL_AS2SERVER_INBOX_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "inbox" + File.separator;
    static public final String LOCAL_AS2SERVER_OUTBOX_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "outbox" + File.separator;
    /**
     * Unlike the temp path below, this root path has no trailing separator.
     */
    static public final String AS2SERVER_BGPROXY_ROOT_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "bgproxy";
    static public final String BGPROXY_AS2SERVER_TEMP_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "bgproxy" + File.separator;
    static public final String BGPROXY_AS2SERVER_PENDING_PATH = BridgeGateController.getInstance().AS2Root + File.separator + "bgproxy" + File.separator + "pending" + File.separator;

}
