package com.norsalor.bridgegate.clustering;

import java.io.Serializable;

/**
 * How to reach a cluster member's web portal: the protocol of its URL, its port, its version and the
 * account to sign in with (to copy service packs between servers).
 */
public class PortalInfo implements Serializable {

    /**
     * Members exchange this object, so they must all agree on this value.
     */
    private static final long serialVersionUID = 1L;
    private String userName, password, protocol, version;
    private int port;

    public String getUserName() { return userName; }
    public void setUserName(String s) { userName = s; }
    public String getPassword() { return password; }
    public void setPassword(String s) { password = s; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String s) { protocol = s; }
    public String getVersion() { return version; }
    public void setVersion(String s) { version = s; }
    /**
     * The port is 0 until it is set.
     */
    public int getPort() { return port; }
    public void setPort(int p) { port = p; }
}
