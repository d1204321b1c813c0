package com.norsalor.bridgegate.connection;

import com.google.common.primitives.Ints;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Version;
import com.norsalor.util.GeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The Class GUIServletConnection.
 */
public class GUIServletConnection {
    /**
     * Receive file.
     *
     * @param code       the code
     * @param parameters the parameters
     * @return the byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static byte[] receiveFile(String code, ArrayList parameters) throws IOException {
        // Reply format: a long length, then that many bytes. A negative length means failure and
        // is followed by a UTF reason, which is raised as an IOException.
        URLConnection con = connectAndSend(getServerURL(), code, parameters, SessionBase.getLastLoginUserName(),
                SessionBase.getLastLoginPassword(), Version.getVersion());
        DataInputStream in = new DataInputStream(con.getInputStream());
        long length = in.readLong();
        if (length < 0) {
            String reason = in.readUTF();
            throw new IOException(reason);
        }
        // checkedCast throws if the length exceeds Integer.MAX_VALUE.
        byte[] fileData = new byte[Ints.checkedCast(length)];
        in.readFully(fileData);
        return fileData;
    }

    /**
     * Receive text file.
     *
     * @param code       the code
     * @param parameters the parameters
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String receiveTextFile(String code, ArrayList parameters) throws IOException {
        URLConnection con = connectAndSend(getServerURL(), code, parameters, SessionBase.getLastLoginUserName(),
                SessionBase.getLastLoginPassword(), Version.getVersion());
        DataInputStream in = new DataInputStream(con.getInputStream());
        // The text is read as a single UTF string, so its length is limited by the readUTF format.
        in.readLong(); // get rid of file length
        String fileData = in.readUTF();
        return fileData;
    }

    /**
     * Send request.
     *
     * @param code       the code
     * @param parameters the parameters
     * @return the array list
     * @throws IOException Signals that an I/O exception has occurred.
     */

    public static ArrayList<String> sendRequest(String code, ArrayList parameters) throws IOException {
        URLConnection con = connectAndSend(getServerURL(), code, parameters, SessionBase.getLastLoginUserName(),
                SessionBase.getLastLoginPassword(), Version.getVersion());
        // When the server URL is neither http nor https, con is null and an empty list is
        // returned.
        ArrayList retVal = new ArrayList();
        if (con != null) {
            DataInputStream in = new DataInputStream(con.getInputStream());
            retVal = receiveResponse(in);
        }
        return retVal;
    }

    /**
     * Sends a request without login credentials to the given server.
     *
     * @param serverURL  the server url
     * @param code       the code
     * @param parameters the parameters
     * @return the array list
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static ArrayList<String> sendAnonymousRequest(String serverURL, String code, ArrayList parameters)
            throws IOException {
        // Credentials are sent as empty strings but still wrapped in an auth header, so the body
        // has the same layout.
        URLConnection con = connectAndSend(serverURL, code, parameters, "", "", Version.getVersion());
        ArrayList retVal = new ArrayList();
        if (con != null) {
            DataInputStream in = new DataInputStream(con.getInputStream());
            retVal = receiveResponse(in);
        }
        return retVal;
    }

    /**
     * Send request.
     *
     * @param serverURL   the server url
     * @param code        the code
     * @param srcFileName the src file name
     * @param fileName    the file name
     * @param userName    the user name
     * @param password    the password
     * @param version     the version
     * @param sendBytes   the send bytes
     * @return the array list
     * @throws Exception the exception
     */
    public static ArrayList sendRequest(String serverURL, String code, String srcFileName, String fileName,
                                        String userName, String password, String version, boolean sendBytes) throws Exception {
        ArrayList retVal;
        HttpURLConnection con = connect(serverURL);
        String authHeader = buildAuthHeader(userName, password, version);
        // The body is the auth header, code and target file name, followed by the raw file bytes.
        sendBytes(code, srcFileName, fileName, con, authHeader);
        DataInputStream in = new DataInputStream(con.getInputStream());
        retVal = receiveResponse(in);
        return retVal;
    }

    /**
     * Connect and send.
     *
     * @param serverURL  the server url
     * @param code       the code
     * @param parameters the parameters
     * @param userName   the user name
     * @param password   the password
     * @param version    the version
     * @return the url connection
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static URLConnection connectAndSend(String serverURL, String code, ArrayList parameters, String userName,
                                                String password, String version) throws IOException {
        HttpURLConnection con = connect(serverURL);

        // connect returns null for unsupported URL schemes. In that case nothing is sent and null
        // is returned.
        if (con != null) {
            String authHeader = buildAuthHeader(userName, password, version);
            send(code, parameters, con, authHeader);
        }
        return con;
    }

    /**
     * Receive response.
     *
     * @param in the in
     * @return the array list
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static ArrayList<String> receiveResponse(DataInputStream in) throws IOException {
        String stringValue;
        ArrayList retVal = new ArrayList();
        try {
            // The server sends no count or terminator. Strings are read until end of stream, so a
            // string cut off at the end also ends the list and is dropped.
            while (true) {
                stringValue = in.readUTF();
                retVal.add(stringValue);
            }
        } catch (EOFException e) {
            in.close();
            return retVal;
        }
    }

    /**
     * Send bytes.
     *
     * @param code        the code
     * @param srcFileName the src file name
     * @param fileName    the file name
     * @param con         the con
     * @param authHeader  the auth header
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static void sendBytes(String code, String srcFileName, String fileName, HttpURLConnection con,
                                  String authHeader) throws IOException {
        File f = new File(srcFileName);
        con.setRequestProperty("Content-type", "application/octet-stream");
        con.setRequestProperty("Content-length", f.length() + "");
        // Closing this stream finishes the chunked request body. The finally block flushes file
        // bytes even if copying fails.
        try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
            out.writeUTF(authHeader);
            out.writeUTF(code);
            out.writeUTF(fileName);
            try (FileInputStream fis = new FileInputStream(f)) {
                transferStreamData(fis, out);
            } finally {
                out.flush();
            }
        }
    }

    /**
     * Transfer stream data.
     *
     * @param in  the in
     * @param out the out
     * @return the byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static byte[] transferStreamData(InputStream in, OutputStream out) throws IOException {
        // Closes in but never out; the caller owns out. The returned array is always empty.
        assert (in != null);
        byte[] returnData = new byte[0];
        try {
            int nRead = 0;
            final byte data[] = new byte[2048];
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                out.write(data, 0, nRead);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return returnData;
    }

    /**
     * Send.
     *
     * @param code
     * @param parameters
     * @param con
     * @param authHeader
     * @throws IOException
     */
    private static void send(String code, ArrayList parameters, URLConnection con, String authHeader) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        // Body order is auth header, code, then each parameter. The server reads these in the same
        // sequence. Every parameter must be a String, or the cast throws ClassCastException. Each
        // encoded string is limited to 65535 bytes by writeUTF.
        out.writeUTF(authHeader);
        out.writeUTF(code);
        for (int i = 0; i < parameters.size(); i++) {
            out.writeUTF((String) parameters.get(i));
        }
        out.flush();
        // The body is fully buffered first so its byte count is known before the connection stream
        // is opened.
        byte[] buf = byteOut.toByteArray();
        con.setRequestProperty("Content-type", "application/octet-stream");
        con.setRequestProperty("Content-length", "" + buf.length);
        DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
        dataOut.write(buf);
        dataOut.flush();
        dataOut.close();
    }

    /**
     * Connect.
     *
     * @param serverURL the server url
     * @return the http url connection
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static HttpURLConnection connect(String serverURL) throws IOException {
        HttpURLConnection con = null;

        if (serverURL.startsWith("http://")) {
            URL url = new URL(serverURL);
            con = (HttpURLConnection) url.openConnection();
        } else if (serverURL.startsWith("https://")) {
            URL url = new URL(serverURL);
            System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
            GeneralUtil.encodeURL(serverURL);
            con = (HttpURLConnection) url.openConnection();
        }

        if (con != null) {
            con.setUseCaches(false);
            // Output must be enabled before getOutputStream is called in send or sendBytes.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Transfer-Encoding", "chunked");
            con.setRequestProperty("connection", "close");
            con.setRequestMethod("POST");
            // Streams the body in 2048-byte chunks instead of buffering it inside
            // HttpURLConnection.
            con.setChunkedStreamingMode(2048);
        }

        return con;
    }

    /**
     * Gets the server url.
     *
     * @return the server url
     */
    private static String getServerURL() {
        String serverURL = (String) SessionBase.getAttribute("LOGGED_IN_SERVER");
        // Without a logged-in server this returns "", which connect turns into a null connection.
        if (serverURL == null) {
            return "";
        }
        if ((!serverURL.startsWith("https://")) && (!serverURL.startsWith("http://"))) {
            serverURL = "http://" + serverURL;
        }
        if (!serverURL.endsWith("/portal/gui")) {
            serverURL += "/portal/gui";
        }
        return serverURL;
    }

    /**
     * Builds the auth header.
     *
     * @param userName the user name
     * @param password the password
     * @param version  the version
     * @return the string
     */
    private static String buildAuthHeader(String userName, String password, String version) {
        try {
            StringBuilder hdr = new StringBuilder("AUTH_DATA: ");
            // Values are URL-encoded so that "&" or "=" inside a name or password cannot break the
            // key=value layout.
            hdr.append("un=" + URLEncoder.encode(userName, "UTF-8") + "&");
            hdr.append("pwd=" + URLEncoder.encode(password, "UTF-8") + "&");
            hdr.append("cv=" + URLEncoder.encode(version, "UTF-8"));
            return hdr.toString();
        } catch (UnsupportedEncodingException ex) {
            // The Java platform always supports UTF-8, so this is not expected to be reached.
            throw new Error(ex);
        }
    }
}
