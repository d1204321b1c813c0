/*
 * Implements the client side of FTP over plain sockets: one control connection carries text
 * commands and replies, and a new data connection is opened for each listing or transfer. Callers
 * pass settings through setProps, then call connect, then login, then file commands such as list,
 * get, put, changeDir and deleteFile, and finish with disconnect. Each command goes through
 * sendCmd and is followed by recvCmd, which stores the last reply in replyCode and replyMessage.
 * Most command methods then check that code and throw an exception, usually with a localized text
 * key as its message. Data connections come from pasv, or from port plus portAccept, depending on
 * the PASSIVE_MODE setting, and each transfer ends by closing the data socket and reading the
 * server's completion reply.
 */
package com.norsalor.ftp.client;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BasicFtpClient implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances: maps a three-digit reply code, as a string, to the encoded
     * localized key for its message; formatErrorMessage reads it.
     */
    private static HashMap ftpCodes = new HashMap();

    static {
        ftpCodes.put("125", LocalizedText.encodeKey("FTP_CODE_125"));
        ftpCodes.put("150", LocalizedText.encodeKey("FTP_CODE_150"));
        ftpCodes.put("200", LocalizedText.encodeKey("FTP_CODE_200"));
        ftpCodes.put("211", LocalizedText.encodeKey("FTP_CODE_211"));
        ftpCodes.put("212", LocalizedText.encodeKey("FTP_CODE_212"));
        ftpCodes.put("213", LocalizedText.encodeKey("FTP_CODE_213"));
        ftpCodes.put("214", LocalizedText.encodeKey("FTP_CODE_214"));
        ftpCodes.put("220", LocalizedText.encodeKey("FTP_CODE_220"));
        ftpCodes.put("221", LocalizedText.encodeKey("FTP_CODE_221"));
        ftpCodes.put("225", LocalizedText.encodeKey("FTP_CODE_225"));
        ftpCodes.put("226", LocalizedText.encodeKey("FTP_CODE_226"));
        ftpCodes.put("227", LocalizedText.encodeKey("FTP_CODE_227"));
        ftpCodes.put("230", LocalizedText.encodeKey("FTP_CODE_230"));
        ftpCodes.put("250", LocalizedText.encodeKey("FTP_CODE_250"));
        ftpCodes.put("331", LocalizedText.encodeKey("FTP_CODE_331"));
        ftpCodes.put("332", LocalizedText.encodeKey("FTP_CODE_332"));
        ftpCodes.put("350", LocalizedText.encodeKey("FTP_CODE_350"));
        ftpCodes.put("421", LocalizedText.encodeKey("FTP_CODE_421"));
        ftpCodes.put("425", LocalizedText.encodeKey("FTP_CODE_425"));
        ftpCodes.put("426", LocalizedText.encodeKey("FTP_CODE_426"));
        ftpCodes.put("450", LocalizedText.encodeKey("FTP_CODE_450"));
        ftpCodes.put("451", LocalizedText.encodeKey("FTP_CODE_451"));
        ftpCodes.put("452", LocalizedText.encodeKey("FTP_CODE_452"));
        ftpCodes.put("500", LocalizedText.encodeKey("FTP_CODE_500"));
        ftpCodes.put("501", LocalizedText.encodeKey("FTP_CODE_501"));
        ftpCodes.put("502", LocalizedText.encodeKey("FTP_CODE_502"));
        ftpCodes.put("503", LocalizedText.encodeKey("FTP_CODE_503"));
        ftpCodes.put("504", LocalizedText.encodeKey("FTP_CODE_504"));
        ftpCodes.put("530", LocalizedText.encodeKey("FTP_CODE_530"));
        ftpCodes.put("550", LocalizedText.encodeKey("FTP_CODE_550"));
        ftpCodes.put("553", LocalizedText.encodeKey("FTP_CODE_553"));
    }

    public static final int BINARY = 0;
    public static final int ASCII = 1;

    /**
     * Control connection and its text streams, opened by connect and closed by cleanup.
     */
    Socket cmdSocket;
    PrintWriter cmdWriter;
    BufferedReader cmdReader;

    /**
     * Data connection state, replaced on each list, get or put; dataServerSocket is only used in
     * active mode, where it listens until the server connects.
     */
    Socket dataSocket;
    ServerSocket dataServerSocket;
    InputStream dataInput;
    OutputStream dataOutput;

    /**
     * Settings read by connect and login: CONNECTIONSTRING, port as a String, PASSIVE_MODE as a
     * Boolean, USERNAME, PASSWORD and ACCOUNT.
     */
    HashMap hostInfo = new HashMap();
    boolean usePasv;
    boolean isConnected;
    /**
     * Holds 'I', 'A', or '?' while unset; only 'A' selects line-by-line copying in get and put.
     */
    char transferType;
    String remoteDir;
    String replyMessage;
    String dataAddr;
    String securityType;
    int defaultPort = 21;
    int dataPort;
    int listFormat;
    /**
     * Code of the last reply, or -1 before any reply or when the stream ended before a line
     * arrived.
     */
    int replyCode;

    public BasicFtpClient() {
        cmdSocket = null;
        dataSocket = null;
        dataAddr = null;
        dataPort = -1;
        remoteDir = null;
        replyCode = -1;
        replyMessage = null;
        usePasv = false;
        transferType = '?';
        listFormat = 0;
        isConnected = false;
    }

    /**
     * Sample run showing the required order: setProps, then connect, then login, then file
     * commands, then disconnect; any failure is printed.
     */
    public static void main(String[] args) {
        try {
            BasicFtpClient ftp = new BasicFtpClient();
            HashMap hostInfo = new HashMap();
            hostInfo.put("CONNECTIONSTRING", "203.0.113.10");
            hostInfo.put("port", "21");
            hostInfo.put("PASSIVE_MODE", true);
            hostInfo.put("USERNAME", "demo_user");
            hostInfo.put("PASSWORD", "PASSWORD_PLACEHOLDER");
            ftp.setProps(hostInfo);
            ftp.connect();
            ftp.login();
            ftp.pwd();
            ftp.list("SampleCustomer/*.*");
            File file = new File("testRecieve.txt");
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            ftp.get("SampleCustomer/850HS33.dat", out);

            File file2 = new File("testRecieve.txt").getAbsoluteFile();
            FileInputStream fileinputstream2 = new FileInputStream(file2);
            ftp.put("testRecieve.txt", fileinputstream2);
            fileinputstream2.close();

            ftp.deleteFile("testRecieve.txt");
            ftp.list();
            ftp.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String formatErrorMessage(int replyCode) {
        // Codes missing from the table, such as 257 or 202, fall back to a generic access error
        // key; for example, 550 maps to the key built from FTP_CODE_550.
        String msg = (String) ftpCodes.get("" + replyCode);
        if (msg != null) {
            return msg;
        } else {
            return LocalizedText.encodeKey("ERR_ACCESS_SERV");
        }
    }


    /**
     * Keeps the caller's map itself, so it must be set before connect and login, which read their
     * settings from it.
     */
    public void setProps(HashMap info) {
        hostInfo = info;
    }

    public void changeDir(String path) throws Exception {
        sendCmd("CWD " + path);
        recvCmd();
        Log.debug(getClass(), LocalizedText.getLocalizedString("_REPLY_CODE_") + replyCode);
        // Some servers reject CWD; retry with CD
        if (("" + replyCode).startsWith("5")) {
            sendCmd("CD " + path);
            recvCmd();
        }
        // At this point replyCode is the CD reply when CWD was refused with a 5xx code, otherwise
        // the CWD reply; only 250 counts as success.
        if (replyCode == 250)
            return;
        throw new Exception(formatErrorMessage(replyCode) + ": "
                + LocalizedText.encodeKey("ERR_CHNG_DIR_") + path);
    }

    public void makeDirectory(String path) throws Exception {
        sendCmd("MKD " + path);
        recvCmd();
        Log.debug(getClass(), LocalizedText.getLocalizedString("_REPLY_CODE_") + replyCode);
        // Only 257 is accepted; any other reply, including other 2xx codes, raises an exception.
        if (replyCode == 257)
            return;
        throw new Exception(formatErrorMessage(replyCode) + ": "
                + LocalizedText.encodeKey("ERR_CREATE_DIR_") + path);
    }

    public void setTransferType(int type) {
        // Any other value leaves the current type unchanged.
        if (type == BINARY)
            transferType = 'I';
        else if (type == ASCII)
            transferType = 'A';
    }

    private void sendTransferType() throws Exception {
        // Until setTransferType is called the type is '?', so no TYPE command goes out and
        // transfers use the server's default type and the byte-copy path.
        if (transferType != 'I' && transferType != 'A')
            return;
        sendCmd("TYPE " + transferType);
        recvCmd();
        if (replyCode != 200)
            throw new Exception(formatErrorMessage(replyCode));
    }


    /**
     * The data channel has to be set up before LIST is sent. In active mode the accept can only
     * happen after the preliminary 1xx reply, because the server connects only once the transfer starts.
     */
    public String list(String path) throws Exception {
        // Passive mode connects out to the server now, while active mode only opens a local
        // listener here.
        if (usePasv)
            pasv();
        else
            port();
        if (path == null)
            sendCmd("LIST");
        else
            sendCmd("LIST " + path);
        recvCmd();
        // Any 1xx preliminary reply (125 or 150) counts as the start of the transfer, as in get
        // and put.
        if (replyCode / 100 != 1)
            throw new Exception(replyMessage + ": " + LocalizedText.encodeKey("ERR_LIST"));
        if (!usePasv)
            portAccept();
        // Lines are read until the server closes the data connection, which marks the end of the
        // listing.
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(dataInput));

        StringBuffer buf = new StringBuffer();
        String line = "";
        while ((line = bufferedreader.readLine()) != null) {
            Log.debug(getClass(), line);
            // Each line is rejoined with CRLF, whatever ending the server used, so a non-empty
            // result always ends with CRLF.
            buf.append(line + CRLF);
        }

        closeDataConnection();
        // Reads the completion reply that follows the transfer, so the next command is matched
        // with its own reply; its code stays in replyCode without a check.
        recvCmd();
        return buf.toString();
    }

    public String list() throws Exception {
        return list(null);
    }

    public void deleteFile(String path) throws Exception {
        sendCmd("DELE " + path);
        recvCmd();
        Log.debug(getClass(), LocalizedText.getLocalizedString("_REPLY_CODE_") + replyCode);
        if (replyCode == 250)
            return;
        throw new Exception(formatErrorMessage(replyCode) + ": "
                + LocalizedText.encodeKey("ERR_DEL_FILE_") + path);
    }

    public synchronized void disconnect() {
        try {
            // Marked disconnected first, so the flag is cleared even if QUIT or closing fails;
            // exceptions here are printed and never rethrown.
            isConnected = false;
            closeDataConnection();
            quit();
            cleanup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected synchronized void cleanup() {
        try {
            cmdReader.close();
            cmdWriter.close();
            cmdSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void closeDataConnection() {
        try {
            // Any exception, including one from a field that is still null because no transfer
            // ran, is swallowed, so callers can use this as a best-effort close.
            dataInput.close();
            dataOutput.close();
            dataSocket.close();
        } catch (Exception exception) {
        }
    }

    public synchronized void quit() throws Exception {
        sendCmd("QUIT");
        // The one-second timeout keeps disconnect from blocking when the server does not answer
        // QUIT.
        recvCmd(1000);
    }

    public synchronized void pasv() throws Exception {
        sendCmd("PASV");
        recvCmd();
        if (replyCode != 227) {
            throw new Exception(replyMessage);
        }

        String reply = replyMessage;
        try {
            // Reply carries h1,h2,h3,h4,p1,p2
            Pattern pattern = Pattern.compile("(\\d+,\\d+,\\d+,\\d+),(\\d+),(\\d+)");
            Matcher matcher = pattern.matcher(replyMessage);

            // Only the first match counts; later numbers in the reply text are ignored.
            if (!matcher.find()) {
                // This exception is caught by the general handler below, logged and replaced with
                // the same key.
                throw new Exception(formatErrorMessage(replyCode) + " : "
                        + LocalizedText.encodeKey("ERR_RESP_AFTER_SND_PASV"));
            }

            dataAddr = matcher.group(1).replace(',', '.');
            dataPort = (Integer.parseInt(matcher.group(2)) << 8) | (Integer.parseInt(matcher.group(3)));

            Log.debug(getClass(), LocalizedText.getLocalizedString("ADDRESS") + " " + dataAddr);
            Log.debug(getClass(), LocalizedText.getLocalizedString("_PORT_") + " " + dataPort);
        } catch (PatternSyntaxException malformedPatternException) {
            Log.debug(getClass(), LocalizedText.getLocalizedString("PATTERN_EXCEPTION_")
                    + " " + malformedPatternException.getMessage());
            throw new Exception(LocalizedText.encodeKey("ERR_PASV_BUG"));
        } catch (Exception exception) {
            Log.debug(getClass(), LocalizedText.getLocalizedString("ERR_PARSE_PASV_RESP_")
                    + exception.getMessage());
            throw new Exception(LocalizedText.encodeKey("ERR_RESP_AFTER_SND_PASV"));
        }

        try {
            // In passive mode the client opens the data connection right away, to the address and
            // port the server announced.
            dataSocket = createDataSocket(dataAddr, dataPort);
            dataInput = dataSocket.getInputStream();
            dataOutput = dataSocket.getOutputStream();
        } catch (IOException ioException) {
            throw new Exception(ioException.getMessage());
        }
    }

    /**
     * Factory hooks, so subclasses can supply other socket kinds for the data channel.
     */
    protected Socket createDataSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    /**
     * port passes 0 here, which lets the system pick a free local port.
     */
    protected ServerSocket createDataServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    public synchronized void port() throws Exception {
        int ph, pl;

        try {
            dataServerSocket = createDataServerSocket(0);
            InetAddress localInetAddress = dataServerSocket.getInetAddress();
            // The address sent to the server is the local end of the control socket and not the
            // bound listener. Its dots become commas as the PORT syntax requires.
            localInetAddress = cmdSocket.getLocalAddress();

            String ip = localInetAddress.getHostAddress();
            ip = ip.replace('.', ',');

            int port = dataServerSocket.getLocalPort();
            // Example: local port 5001 gives ph = 5001 >> 8 = 19 and pl = 5001 & 0xFF = 137, sent
            // as the last two PORT numbers.
            ph = port >> 8;
            pl = port & 0xFF;

            sendCmd("PORT " + ip + ',' + ph + ',' + pl);
            recvCmd();
            // The listener stays open for portAccept; the server connects to it only after the
            // transfer command.
            if (replyCode != 200) {
                throw new Exception(replyMessage);
            }
        } catch (UnknownHostException unknownHostException) {
            throw new Exception(unknownHostException.getMessage());
        } catch (IOException ioException) {
            throw new Exception(ioException.getMessage());
        }
    }

    public synchronized void portAccept() throws Exception {
        try {
            // Blocks until the server connects, with no accept timeout set here; the listener is
            // then closed because each transfer opens a new one.
            dataSocket = dataServerSocket.accept();
            dataServerSocket.close();
            dataInput = dataSocket.getInputStream();
            dataOutput = dataSocket.getOutputStream();
        } catch (IOException ioException) {
            throw new Exception(ioException.getMessage());
        }
    }

    public synchronized void get(String path, OutputStream output) throws Exception {

        // An empty path or null output returns without sending any command.
        if (path == null || path.trim().equals("") || output == null)
            return;

        // The order matters: TYPE, then data channel setup, then RETR, then in active mode the
        // accept after the 1xx reply.
        sendTransferType();

        if (usePasv)
            pasv();
        else
            port();

        sendCmd("RETR " + path);
        recvCmd();
        if (replyCode / 100 != 1) {
            // 532 is raised as FtpNeedAccountException, and every other non-1xx code as a plain
            // exception.
            if (replyCode == 532)
                throw new FtpNeedAccountException(LocalizedText.encodeKey("ERR_NEED_ACC"));
            else
                throw new Exception(formatErrorMessage(replyCode));
        }
        if (!usePasv)
            portAccept();

        // ASCII mode reads lines with the platform default charset and writes each with CRLF, so
        // the local copy gets CRLF endings, including after the last line.
        if (transferType == 'A') {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(dataInput));
            PrintWriter printwriter = new PrintWriter(new OutputStreamWriter(output));
            String line;

            while ((line = bufferedreader.readLine()) != null)
                printwriter.print(line + CRLF);

            printwriter.flush();
        } else {
            // Binary mode copies in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            int count;
            byte buffer[] = new byte[1024];

            BufferedInputStream bufferedinputstream = new BufferedInputStream(dataInput);
            BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(output);

            while ((count = bufferedinputstream.read(buffer, 0, buffer.length)) >= 0)
                bufferedoutputstream.write(buffer, 0, count);

            bufferedoutputstream.flush();
        }

        // The output is flushed but not closed, so the caller still owns it; closing the data
        // socket and reading the completion reply keeps the control channel in step.
        closeDataConnection();
        recvCmd();
    }

    public synchronized void put(String path, InputStream input) throws Exception {
        // An empty path or null input returns silently; input is not closed here, so the caller
        // closes it, as main does.
        if (path == null || path.trim().equals("") || input == null)
            return;

        sendTransferType();

        if (usePasv)
            pasv();
        else
            port();

        Log.debug(getClass(), LocalizedText.getLocalizedString("_STORE_") + path);
        sendCmd("STOR " + path);
        recvCmd();
        if (replyCode / 100 != 1) {
            if (replyCode == 532)
                throw new FtpNeedAccountException(LocalizedText.encodeKey("ERR_NEED_ACC"));
            else
                throw new Exception(formatErrorMessage(replyCode));
        }
        if (!usePasv)
            portAccept();

        // An ASCII upload turns each local line into a CRLF-terminated line on the wire, reading
        // with the platform default charset.
        if (transferType == 'A') {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(input));
            PrintWriter printwriter = new PrintWriter(new OutputStreamWriter(dataOutput));
            String line;

            while ((line = bufferedreader.readLine()) != null)
                printwriter.print(line + CRLF);

            printwriter.flush();
        } else {
            int count;
            byte buffer[] = new byte[1024];

            BufferedInputStream bufferedinputstream = new BufferedInputStream(input);
            BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(dataOutput);

            while ((count = bufferedinputstream.read(buffer, 0, buffer.length)) >= 0)
                bufferedoutputstream.write(buffer, 0, count);

            bufferedoutputstream.flush();
        }

        // In FTP stream mode, closing the data connection marks the end of the file for the
        // server, so it must happen before the completion reply can arrive.
        closeDataConnection();
        recvCmd();
    }

    public synchronized void pwd() throws Exception {
        sendCmd("PWD");
        recvCmd();
        if (replyCode != 257) {
            throw new Exception(formatErrorMessage(replyCode));
        }
        String reply = replyMessage;

        // Directory name is quoted in the reply
        int begin = reply.indexOf('\"');
        if (begin >= 0) {
            int end = reply.indexOf('\"', begin + 1);
            if (end >= 0) {
                remoteDir = reply.substring(begin + 1, end);
                return;
            } else {
                throw new Exception(LocalizedText.encodeKey("ERR_FND_END_DIR_STR"));
            }
        } else {
            throw new Exception(LocalizedText.encodeKey("ERR_FND_BEG_DIR_STR"));
        }
    }

    public synchronized void login() throws Exception {
        String username = (String) hostInfo.get("USERNAME");
        String password = (String) hostInfo.get("PASSWORD");
        String account = (String) hostInfo.get("ACCOUNT");

        // A 331 answer to USER leads to PASS, and a 332 after USER or PASS leads to ACCT; when the
        // needed value is missing or empty, the original exception is rethrown. A blank username
        // makes user return without sending anything, so login then ends with no command sent.
        try {
            user(username);
        } catch (FtpNeedAccountException accountException) {
            if (account == null || account.equals(""))
                throw accountException;
            acct(account);
        } catch (FtpNeedPasswordException passwordException) {
            if (password == null || password.equals(""))
                throw passwordException;
            try {
                pass(password);
            } catch (FtpNeedAccountException accountException) {
                if (account == null || account.equals(""))
                    throw accountException;
                acct(account);
            }
        }
    }

    public synchronized void pass(String password) throws Exception {

        if (password == null || password.trim().equals(""))
            return;

        // The two-argument form logs a masked line, so the password does not reach the debug log.
        sendCmd("PASS " + password, "PASS **********");
        recvCmd();
        // Both 202 and 230 are taken as success; 332 leads to the account step in login.
        if (replyCode == 202 || replyCode == 230)
            return;
        else if (replyCode == 332) {
            throw new FtpNeedAccountException(LocalizedText.encodeKey("ERR_NEED_ACC"));
        } else if (replyCode == 530) {
            throw new Exception(LocalizedText.encodeKey("ERR_INVALID_PWD"));
        } else {
            throw new Exception(formatErrorMessage(replyCode));
        }
    }

    public synchronized void acct(String account) throws Exception {
        if (account == null || account.trim().equals(""))
            return;

        // Masked in the log in the same way as PASS.
        sendCmd("ACCT " + account, "ACCT **********");
        recvCmd();
        if (replyCode == 202 || replyCode == 230) {
            return;
        } else {
            throw new Exception(formatErrorMessage(replyCode));
        }
    }

    public synchronized void user(String username) throws Exception {
        if (username == null || username.trim().equals(""))
            return;

        sendCmd("USER " + username);
        recvCmd();
        // 230 means logged in without a password; 331 and 332 map to the exceptions that login
        // catches to continue with PASS or ACCT.
        if (replyCode == 230) {
            return;
        } else if (replyCode == 331) {
            throw new FtpNeedPasswordException(LocalizedText.encodeKey("ERR_NEED_PWD_")
                    + username);
        } else if (replyCode == 332) {
            throw new FtpNeedAccountException(LocalizedText.encodeKey("ERR_NEED_ACC"));
        } else {
            throw new FtpUserException(formatErrorMessage(replyCode));
        }
    }

    public synchronized void sendCmd(String command) throws Exception {
        // PrintWriter autoflush applies to println, not print, so the command is pushed out by
        // checkError, which flushes before it reports the error flag.
        cmdWriter.print(command + CRLF);
        if (cmdWriter.checkError())
        {
            // A write error means the control connection is gone, so the client is marked
            // disconnected.
            isConnected = false;
            throw new Exception(LocalizedText.encodeKey("ERR_LOST_CONN"));
        }
        Log.debug(getClass(), LocalizedText.getLocalizedString("_SENT_") + command);
    }

    /**
     * Flushes explicitly and does not check the error flag, so this method does not report a write
     * failure.
     */
    public synchronized void sendCmd(String command, String loggedCommand) {
        cmdWriter.print(command + CRLF);
        cmdWriter.flush();
        Log.debug(getClass(), LocalizedText.getLocalizedString("_SENT_") + loggedCommand);
    }

    private boolean getBooleanParam(String key) {
        boolean value = false;
        try {
            // The value must be a Boolean object; a missing key fails unboxing and any other type
            // fails the cast, and both give false.
            value = (Boolean) hostInfo.get(key);
        } catch (Exception e) {
        }
        return value;
    }

    public synchronized void connect() throws Exception {
        int port = USE_FTP_PORT;
        try {
            // The port must be stored as a String; a missing value or non-numeric text falls back
            // to 21.
            port = Integer.parseInt((String) hostInfo.get("port"));
        } catch (NullPointerException e) {
            port = USE_FTP_PORT;
        } catch (NumberFormatException nfe) {
            port = USE_FTP_PORT;
        }

        usePasv = getBooleanParam("PASSIVE_MODE");
        Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_USE_PASV_") + usePasv);
        cmdSocket = new Socket((String) hostInfo.get("CONNECTIONSTRING"), port);
        cmdWriter = new PrintWriter(cmdSocket.getOutputStream(), true);
        cmdReader = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream()));

        // The greeting is awaited for at most 30 seconds; after that, reads go back to blocking
        // with no limit.
        setTimeout(30000);
        recvCmd();
        setTimeout(0);
        // 120 means the service will be ready later, so one more reply is read, and it must then
        // be 220.
        if (replyCode == 120) {
            recvCmd();
        }
        if (replyCode != 220) {
            throw new Exception(replyMessage);
        }
        isConnected = true;

        // The listing style comes from the greeting text and defaults to the Unix style when the
        // banner is not recognized.
        listFormat = lookupListStyleByBanner(replyMessage);
        if (listFormat == LISTSTYLE_UNKNOWN) {
            listFormat = LISTSTYLE_UNIX;
        }
    }

    public static int lookupListStyleByBanner(String banner) {
        if (banner == null)
            return LISTSTYLE_UNKNOWN;
        // Only a few known server banner substrings are recognized; everything else is unknown.
        if (banner.indexOf("FTP server (Version wu-") >= 0)
            return LISTSTYLE_UNIX;
        if (banner.indexOf("Microsoft FTP Service (Version 4.0)") >= 0) {
            return LISTSTYLE_NT;
        }
        if (banner.indexOf("Microsoft FTP Service (Version 5.0)") >= 0) {
            return LISTSTYLE_UNIX;
        }

        return LISTSTYLE_UNKNOWN;
    }

    public static int lookupListStyleBySyst(String syst) {
        if (syst == null)
            return LISTSTYLE_UNKNOWN;
        // Matches the start of a SYST reply text; for example, UNIX Type: L8 gives the Unix style.
        if (syst.startsWith("UNIX"))
            return LISTSTYLE_UNIX;
        if (syst.startsWith("Windows"))
            return LISTSTYLE_NT;

        return LISTSTYLE_UNKNOWN;
    }

    public synchronized void recvCmd() throws Exception {
        StringWriter stringwriter = new StringWriter();

        // Reset first, so a failed or empty read never leaves the previous reply's values behind.
        replyCode = -1;
        replyMessage = null;

        recvWrite(stringwriter);

        String reply = stringwriter.toString();
        Log.debug(getClass(), LocalizedText.getLocalizedString("_RECEIVE_") + reply);

        try {
            // Drops the code and separator: for the multi-line reply 230-Hi then 230 Done, the
            // message is Hi, CRLF, 230 Done. A reply shorter than four characters, such as an
            // empty one, gives an empty message.
            replyMessage = reply.substring(4).trim();
        } catch (Exception ex) {
            replyMessage = "";
        }

        // 421 means the server is closing the control connection, so the local side is closed too
        // and an exception is thrown.
        if (replyCode == 421) {
            isConnected = false;
            cleanup();
            throw new Exception(LocalizedText.encodeKey("ERR_CONN_CLSD_SERV"));
        }
    }

    public synchronized void recvCmd(int timeout) throws Exception {
        // The timeout is reset to 0, meaning no limit, on both the success path and the failure
        // path.
        setTimeout(timeout);
        try {
            recvCmd();
        } catch (Exception ex) {
            setTimeout(0);
            throw ex;
        }
        setTimeout(0);
    }

    protected synchronized void setTimeout(int i) {
        try {
            // Failures are printed, not thrown, so a read may still block without the requested
            // limit.
            cmdSocket.setSoTimeout(i);
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Line ending used for commands, logged replies and ASCII transfers.
     */
    protected final static String CRLF = "\r\n";
    protected final static int USE_FTP_PORT = 21;
    /**
     * Listing styles stored in listFormat.
     */
    protected static final int LISTSTYLE_UNKNOWN = 0;
    protected static final int LISTSTYLE_UNIX = 1;
    protected static final int LISTSTYLE_NT = 2;

    protected synchronized void recvWrite(Writer writer) throws Exception {
        try {
            PrintWriter printwriter = new PrintWriter(writer, false);
            String line;
            // End of stream returns with nothing written, so recvCmd sees replyCode -1 and an
            // empty message.
            if ((line = cmdReader.readLine()) == null)
                return;
            printwriter.print(line + CRLF);
            printwriter.flush();
            try {
                replyCode = Integer.parseInt(line.substring(0, 3));
            } catch (NumberFormatException nfe) {
                throw new Exception(LocalizedText.encodeKey("ERR_UNREC_RESP_SERV"));
            }
            // A hyphen after the code starts a multi-line reply; for example, 220-Welcome
            // continues until a line that starts with 220 followed by a space.
            if (line.charAt(3) != '-')
                return;
            // Multi-line reply: read until "<code> " ends it
            while ((line = cmdReader.readLine()) != null) {
                printwriter.print(line + CRLF);
                printwriter.flush();
                // Lines of three characters or fewer cannot close the reply and are skipped; lines
                // without a numeric prefix are kept as text.
                if (line.length() <= 3)
                    continue;
                try {
                    int i = Integer.parseInt(line.substring(0, 3));
                    if (line.charAt(3) == ' ' && i == replyCode)
                        return;
                } catch (NumberFormatException numberformatexception) {
                }
            }
        } catch (InterruptedIOException interruptedIoException) {
            // InterruptedIOException covers read timeouts, and unlike other I/O errors it does not
            // mark the client disconnected.
            Log.debug(getClass(), LocalizedText.getLocalizedString("ERR_READ_INTER_") + interruptedIoException.getMessage());
            throw new Exception(interruptedIoException.getMessage());
        } catch (IOException ioException) {
            isConnected = false;
            Log.debug(getClass(), LocalizedText.getLocalizedString("IO_EXCEPTION_") + ioException.getMessage());
            throw new Exception(LocalizedText.encodeKey("ERR_LOST_CONN"));
        }
    }
}
