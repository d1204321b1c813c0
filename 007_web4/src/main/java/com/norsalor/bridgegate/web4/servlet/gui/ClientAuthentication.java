/*
 * Holds a client's username, password and version in final fields set once by the constructor;
 * GUI_50_CommandExecutor checks only that the version is non-null before running a command.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

public class ClientAuthentication{

    private final String clientUsername;
    private final String clientPassword;
    private final String clientVersion;

    public ClientAuthentication(String clientUsername, String clientPassword, String clientVersion) {
        this.clientUsername = clientUsername;
        this.clientPassword = clientPassword;
        this.clientVersion = clientVersion;
    }

    public String getClientUsername() {
        return clientUsername;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public String getClientVersion() {
		return clientVersion;
	}


}
