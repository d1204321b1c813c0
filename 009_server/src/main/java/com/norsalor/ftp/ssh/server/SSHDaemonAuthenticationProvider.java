/*
 * Authenticates SSH password logins by asking a web portal. verifyPassword rejects root outright;
 * otherwise it posts the credentials in a length-prefixed binary form to the controller's server
 * URL plus /portal/gui and reads a reply code. Access is granted only when the portal answers with
 * the success code and an SSH-rights flag of true. Any network, protocol or parsing error is
 * logged and counts as a rejection, and password changes are accepted without any action.
 */
package com.norsalor.ftp.ssh.server;

import com.maverick.sshd.Connection;
import com.maverick.sshd.ConnectionManager;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.maverick.sshd.platform.PasswordChangeException;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * This is where authorization to the SSH server takes place.
 */
public class SSHDaemonAuthenticationProvider extends PasswordAuthenticationProvider {

    /**
     * Delegates to the JVM's default hostname verifier at call time, so HTTPS hosts are checked by
     * whatever default verifier is in place.
     */
    protected static final HostnameVerifier ALL_HOSTNAMES_VERIFIED = (urlHostName, session) ->
            HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);

    /**
     * This validates the username/password for the supplied user against the
     * user portal. Login as root is always rejected. It returns true if the
     * portal accepts the login and reports that the user has SSH rights.
     * Otherwise it returns false.
     *
     * @param connection
     * @param username
     * @param password
     * @return
     * @throws PasswordChangeException
     * @throws IOException
     */
    @Override
    public boolean verifyPassword(Connection connection,
                                  String username, String password)
            throws PasswordChangeException, IOException {
        // Stays false unless the portal reply grants SSH rights, so every early exit and every
        // caught error yields a rejection.
        boolean allowed = false;
        // The connection count is only printed to standard output and does not limit logins.
        Connection[] connections = ConnectionManager.getInstance().getAllConnections();
        System.out.println("Username/password Total Connections " + connections.length);

        String serverUrl = BridgeGateController.getInstance().serverUrl;
        serverUrl = serverUrl + "/portal/gui";

        // The comparison ignores case, so ROOT or Root is refused as well; a null username skips
        // this check and goes on to the portal.
        if (username != null && username.equalsIgnoreCase("root")) {
            Log.info(this.getClass(),
                    Thread.currentThread().getName() + ":  Login as root is not allowed, FAILED: IP: " +
                            connection.getRemoteAddress());
            return false;
        } else {
            // Checks with the user portal whether the user has SSH rights
            try {
                Log.info(this.getClass(),
                        "Logon attempt from IP: " +
                                connection.getRemoteAddress() +
                                " User: " + username);
                Log.info(this.getClass(),
                        "Connecting to : " + serverUrl);

                URL url = new URL(serverUrl);
                URLConnection con = url.openConnection();

                // Only HTTPS connections get the verifier; plain HTTP URLs skip it.
                try {
                    if (con instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) con).setHostnameVerifier(ALL_HOSTNAMES_VERIFIED);
                    }
                } catch (Exception ex) {
                    Log.error(this.getClass(), "Error casting https", ex);
                }

                con.setUseCaches(false);
                con.setDoOutput(true);
                con.setDoInput(true);

                // The body is built in memory first so its length is known for the Content-length
                // header. writeUTF writes each string as a two-byte length followed by its
                // modified UTF-8 bytes, so "_L" takes 4 bytes, followed by the username and
                // password. A null username or password throws here and ends in rejection.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeUTF("_L");
                dout.writeUTF(username);
                dout.writeUTF(password);
                dout.flush();

                byte[] buf1 = bout.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf1.length);

                DataOutputStream out = new DataOutputStream(con.getOutputStream());
                out.write(buf1);
                out.flush();
                out.close();

                // The reply starts with a status string: "_X0" means the login failed, and "_X1"
                // that it succeeded and five more strings follow. Any other code leaves allowed
                // false.
                try (DataInputStream reply = new DataInputStream(con.getInputStream())) {


                    String stringValue = reply.readUTF();
                    if (stringValue == null || stringValue.equals("_X0")) {
                        Log.info(this.getClass(),
                                Thread.currentThread().getName() + ":  Login FAILED: User:" + username + " IP: " +
                                        connection.getRemoteAddress());
                        return false;
                    }
                    // Login successful - check if user/account has permissions
                    else if (stringValue.equals("_X1")) {
                        try {
                            boolean hasRights = false;
                            // Fields must be consumed in the portal's order, and only the third,
                            // the SSH flag, decides access. Boolean.parseBoolean treats anything
                            // other than a case-insensitive "true" as false.
                            boolean isSup = Boolean.parseBoolean(reply.readUTF());
                            boolean isAdmin = Boolean.parseBoolean(reply.readUTF());
                            boolean hasSSHParam = false;
                            hasSSHParam = Boolean.parseBoolean(reply.readUTF());
                            String featuresExpiresOn = reply.readUTF();
                            String restrictedAgentPools = reply.readUTF();

                            if (hasSSHParam) {
                                hasRights = true;
                                Log.info(this.getClass(),
                                        Thread.currentThread().getName() + ":  Secure Connection, has rights");
                            }
                            allowed = hasRights;
                        } catch (Exception ex) {
                            Log.error(this.getClass(),
                                    "Error checking SSH rights for user: " + username,
                                    ex);
                        }
                    }
                }
            } catch (Exception e) {
                Log.error(this.getClass(), e.getMessage(), e);
            }
        }
        if (!allowed) {
            Log.info(this.getClass(),
                    Thread.currentThread().getName() + ":  Secure Connection, FAILED");
        }
        return allowed;
    }

    /**
     * Always returns true.
     *
     * @param connection
     * @param username
     * @param oldpassword
     * @param password
     * @return
     * @throws PasswordChangeException
     * @throws IOException
     */
    public boolean changePassword(Connection connection, String username,
                                  String oldpassword, String password)
            throws PasswordChangeException, IOException {
        // Nothing is stored or forwarded; the new password is not sent to the portal.
        return true;
    }
}
