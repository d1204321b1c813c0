package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.connection.GUIServletConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Start-up checks of the processes that run beside the server (the AS2 server): their class path is
 * complete, the server's settings are readable, and the server (or its proxy) answers.
 */
public class Utils {

    /** The AS2 engine's session class loads; otherwise BridgeGateException("CLASSLOAD_FAILURE"). */
    public static boolean checkClassPath() throws BridgeGateException {
        try {
            Class.forName("com.norsalor.as2.XMLSession");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            throw new BridgeGateException("CLASSLOAD_FAILURE");
        }
    }

    /** Reads the server's settings file (conf/bridgegate.xml); false when it is missing. */
    public static boolean loadBGxml() {
        if (!BridgeGateController.getSettingsFile().isFile()) return false;
        BridgeGateController.getInstance().refreshBridgeGate();
        return true;
    }

    /** True when the server (or, with proxy, the proxy server) answers _PING with PONG. */
    public static boolean pingBridgeGateServer(boolean proxy) {
        BridgeGateController bc = BridgeGateController.getInstance();
        String url = proxy ? BridgeGateController.bgProxyServerURL : bc.serverUrl;
        if (url == null || url.isEmpty()) return false;
        try {
            List<String> answer = GUIServletConnection.sendAnonymousRequest(url.endsWith("/") ? url + "portal/gui" : url + "/portal/gui", "_PING", new ArrayList<>());
            return answer.stream().anyMatch(s -> s != null && s.startsWith("PONG"));
        } catch (IOException e) {
            return false;
        }
    }
}
