/*
 * Drives an Apache Commons Net FTP client on behalf of a workflow item. The client is created
 * lazily by getClient. connect opens and configures the session; getListing walks remote
 * directories through getListingRecursive; getFile downloads, putFile uploads and deleteFile
 * removes; the pre and post scripts send raw commands. Every step appends progress and server
 * reply text to the workflow item, so setWorkFlowItem must be called before connect or any other
 * operation. The methods share the client, its remote working directory (which most of them save
 * and restore around their work), the listingDirs set during a recursive listing, and hasMoreData,
 * which the failure paths clear.
 */
package com.norsalor.bridgegate.connection;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.data.Either;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Implementing ProtocolCommandListener lets createClient register this object, so every command
 * sent and reply received is written to the debug log.
 */
public class FTPConnection extends Connection implements IConnection, ProtocolCommandListener {

  /**
   * Stays null until getClient or setClient fills it, and disconnect sets it back to null, so the
   * next getClient builds a fresh client.
   */
  private FTPClient ftp;

  // directories currently being listed further up in getListingRecursive()
  private final Set<String> listingDirs = new HashSet<>();

  // connection properties
  protected String id;

  /**
   * Newline-separated raw FTP commands that executePreFTPScript expands with session variables and
   * sends one by one.
   */
  protected String preScripting;

  protected String postScripting;

  /**
   * Either a plain host name or "name:port"; connect splits it on the first colon and falls back
   * to port 21.
   */
  protected String host;

  /**
   * When non-empty, connect passes it as the third login argument; otherwise it logs in with user
   * and password only.
   */
  protected String account;

  protected String user;

  protected String password;

  protected String saveDir;

  protected String destFileName;

  protected String fileMask;

  /**
   * Remote directory used by deleteFile; getListing and getFile take their directory as a
   * parameter instead.
   */
  protected String dir;

  /**
   * Only the exact string "TRUE" selects passive mode; null or any other value, including "true",
   * gives active mode.
   */
  protected String pasv;

  /**
   * Only the exact string "TRUE" selects ASCII transfers; anything else gives binary.
   */
  protected String ascii;

  protected String ssl;

  protected String connectionStrategy;

  protected String ssh;

  protected String key;

  protected String keyPassword;

  // runtime state
  protected boolean hasMoreData;

  /**
   * Target of every status message; a null value makes connect and the transfer methods fail on
   * their first status append.
   */
  protected IWorkflowItem workFlowItem;

  /**
   * Supplies session-variable expansion for script lines and the CREATE_DIRS attribute read by
   * putFile.
   */
  protected IAdapter adapter;

  // 3 seconds wait for timeout
  private static int TIMEOUT = 3000;

  // port used by client to connect
  private int port_to_connect = 21;

  /**
   * Installs the custom parser factory so LIST replies are parsed into FTPFile entries by it, and
   * registers this object as the protocol listener for debug logging.
   */
  public void createClient() {
    ftp = new FTPClient();
    ftp.setParserFactory(new BridgeGateFTPFileEntryParserFactory());
    ftp.addProtocolCommandListener(this);
  }

  /**
   * The argument of a PASS command is replaced with asterisks so the password never reaches the
   * debug log; all other commands are logged as sent.
   */
  @Override
  public void protocolCommandSent(ProtocolCommandEvent event) {
    Log.debug(getClass(), "protocolCommandSent::getCommand " + event.getCommand());
    Log.debug(
        getClass(),
        "protocolCommandSent::getMessage "
            + ("PASS".equalsIgnoreCase(event.getCommand()) ? "PASS ******" : event.getMessage()));
    Log.debug(getClass(), "protocolCommandSent::getReplyCode " + event.getReplyCode());
    Log.debug(getClass(), "protocolCommandSent:getSource " + event.getSource());
  }

  @Override
  public void protocolReplyReceived(ProtocolCommandEvent event) {
    Log.debug(getClass(), "protocolReplyReceived::getCommand " + event.getCommand());
    Log.debug(getClass(), "protocolReplyReceived::getMessage " + event.getMessage());
    Log.debug(getClass(), "protocolReplyReceived::getReplyCode " + event.getReplyCode());
    Log.debug(getClass(), "protocolReplyReceived:getSource " + event.getSource());
  }

  /**
   * The null check is repeated inside the lock so that two threads making the first call together
   * do not each create a client.
   */
  public Object getClient() {
    if (ftp == null) {
      synchronized (this) {
        if (ftp == null) {
          createClient();
        }
      }
    }
    return ftp;
  }

  protected FTPClient getClientAsFTP() {
    return (FTPClient) getClient();
  }

  /**
   * The given client replaces the current one without going through createClient, so it keeps
   * whatever parser factory and listeners it already has.
   */
  public void setClient(FTPClient client) {
    this.ftp = client;
  }

  /**
   * Opens the control connection, checks the greeting, logs in, then sets the data connection
   * mode, the optional active port range and the transfer type, in that order. A
   * BridgeGateException thrown inside is rethrown unchanged; any other exception is wrapped with
   * the host name and clears hasMoreData.
   */
  @Override
  public void connect() throws BridgeGateException {

    // Default FTP port, kept when host has no colon or the text after it is not a number.
    int port = 21;
    String hostname = "";
    try {

      // A positive controller timeout overwrites the static TIMEOUT, so it also applies to every
      // later connect of every instance.
      int bgFtpTimeout = BridgeGateController.getInstance().getFtpTimeout();
      if (bgFtpTimeout > 0) {
        this.getWorkFlowItem().appendStatusMessage("FTP TIMEOUT:" + bgFtpTimeout);
        TIMEOUT = bgFtpTimeout;
      }

      // Example: "srv:2121" gives hostname "srv" and port 2121. "srv:abc" records an
      // unrecognized-port status message and goes on with port 21.
      if (host.indexOf(":") != -1) {
        hostname = host.substring(0, host.indexOf(":"));
        String strPort = host.substring(host.indexOf(":") + 1);
        try {
          port = Integer.parseInt(strPort);
        } catch (Exception e) {
          this.getWorkFlowItem()
              .appendStatusMessage(
                  LocalizedText.encodeKey("ERR_UNREC_PORT")
                      + LocalizedText.encodeKey("_PORT_")
                      + strPort);
          Log.debug(
              this.getClass(),
              LocalizedText.getLocalizedString("ERR_UNREC_PORT") + " " + strPort);
        }
      } else {
        hostname = host;
      }

      // Remembered so getPort can report the port that was actually used.
      this.port_to_connect = port;
      Log.debug(
          this.getClass(),
          LocalizedText.getLocalizedString("MSG_CONNECTING")
              + " "
              + hostname
              + ":"
              + port
              + " - "
              + this.user);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("MSG_CONNECTING")
                  + " "
                  + hostname
                  + ":"
                  + port
                  + " - "
                  + this.user);
      // The default timeout has to be set before connect so the new socket is created with it.
      this.getClientAsFTP().setDefaultTimeout(TIMEOUT);
      this.getClientAsFTP().connect(hostname, port);

      int reply;
      reply = this.getClientAsFTP().getReplyCode();
      // The reply read here is the server's greeting; a non-2xx code closes the socket before
      // throwing, so no half-open connection is left behind.
      if (!FTPReply.isPositiveCompletion(reply)) {
        this.getClientAsFTP().disconnect();
        this.getWorkFlowItem()
            .appendStatusMessage(
                LocalizedText.encodeKey("ERR_REFUSE_CONN_")
                    + LocalizedText.encodeKey("ERR_CHK_CONN_")
                    + LocalizedText.encodeKey("_HOST_")
                    + hostname);
        throw new BridgeGateException(
            LocalizedText.encodeKey("ERR_REFUSE_CONN_")
                + LocalizedText.encodeKey("ERR_CHK_CONN_")
                + LocalizedText.encodeKey("_HOST_")
                + hostname);
      }

      // The boolean that login returns is ignored; success is judged from the reply code read
      // below.
      if (account != null && account.length() != 0) {
        this.getClientAsFTP().login(user, password, account);
      } else {
        this.getClientAsFTP().login(user, password);
      }

      String replyMessage = this.getClientAsFTP().getReplyString();
      this.getWorkFlowItem()
          .appendStatusMessage(LocalizedText.encodeKey("_REPLY_MSG_") + replyMessage);
      reply = this.getClientAsFTP().getReplyCode();
      if (!FTPReply.isPositiveCompletion(reply)) {
        throw new BridgeGateException(LocalizedText.encodeKey("ERR_REFUSE_CONN_") + replyMessage);
      }

      if (pasv != null && pasv.equals("TRUE")) {
        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_PASSIVE_MODE"));
        this.getClientAsFTP().enterLocalPassiveMode();
      } else {
        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_ACTIVE_MODE"));
        this.getClientAsFTP().enterLocalActiveMode();
      }

      // The range is applied only when both the minimum and the maximum configured in the
      // controller are positive.
      if (BridgeGateController.getInstance().ftpClientMinPort > 0
          && BridgeGateController.getInstance().ftpClientMaxPort > 0) {
        this.getWorkFlowItem()
            .appendStatusMessage(
                "ACTIVE PORT RANGE MIN PORT:"
                    + BridgeGateController.getInstance().ftpClientMinPort
                    + " MAX PORT:"
                    + BridgeGateController.getInstance().ftpClientMaxPort);
        this.getClientAsFTP()
            .setActivePortRange(
                BridgeGateController.getInstance().ftpClientMinPort,
                BridgeGateController.getInstance().ftpClientMaxPort);
      }

      // The transfer type is set after login because the TYPE command needs an authenticated
      // session.
      if ("TRUE".equals(ascii)) {
        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_SETTING_ASCII_MODE"));
        this.getClientAsFTP().setFileType(FTP.ASCII_FILE_TYPE);
      } else {
        this.getWorkFlowItem()
            .appendStatusMessage(LocalizedText.encodeKey("MSG_SETTING_BINARY_MODE"));
        this.getClientAsFTP().setFileType(FTP.BINARY_FILE_TYPE);
      }

    } catch (BridgeGateException be) {
      throw be;
    } catch (Exception e) {
      Log.debug(this.getClass(), e);
      Log.debug(this.getClass(), LocalizedText.getLocalizedString("_EXCEPTION_") + e.getMessage());
      setHasMoreData(false);
      String errMsg = hostname;
      if (e.getMessage() != null) {
        errMsg += " " + e.getMessage();
      } else {
        errMsg += LocalizedText.encodeKey("ERR_FTP_NOT_SET");
      }
      this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("ERR_CONN_SERV_") + errMsg);
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_CONN_SERV_") + errMsg, e);
    }
  }

  /**
   * Does nothing when no client exists. Otherwise it closes the socket and drops the client, so a
   * later call to getClient creates a new, unconnected one.
   */
  @Override
  public void disconnect() throws Exception {
    if (ftp != null) {
      this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_DISCONNECTING"));
      Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_DISCONNECTING"));
      this.getClientAsFTP().disconnect();
      ftp = null;
    }
  }

  /**
   * Downloads nextFileName from the remote directory dir into the local file. It returns
   * right(false) on success. It returns right(true) when a SocketException hits while retryCount
   * is 0, and left(e) on a socket read timeout. All other failures clear hasMoreData, un-mark
   * fileProps as processed in the session, and throw BridgeGateException. The remote working
   * directory is restored afterwards in every case.
   */
  public Either<Exception, Boolean> getFile(
      String dir,
      String nextFileName,
      long fileSize,
      File file,
      int retryCount,
      boolean resetDateTime,
      FileProperties fileProps)
      throws Exception {

    long tm = System.nanoTime();
    boolean hasSocketException = false;

    FileOutputStream fos = null;
    String saveStartDir = "";
    try {
      // The local file is opened, and so created or truncated, before any remote command is sent.
      // A failed download therefore leaves an empty or partial local file.
      fos = new FileOutputStream(file);
      this.getWorkFlowItem()
          .appendStatusMessage(LocalizedText.encodeKey("FRG_RET_") + dir + "/" + nextFileName);
      // The current remote directory is saved so the finally block can return to it after the CWD
      // into dir.
      saveStartDir = this.getClientAsFTP().printWorkingDirectory();
      this.getClientAsFTP().changeWorkingDirectory(dir);

      try {
        // When resetDateTime is set, the file alone is listed, and the server timestamp of the
        // entry whose name matches exactly is copied into fileProps. Listing errors are only
        // logged, so the download still goes ahead.
        if (resetDateTime) {
          FTPFile[] ftpFileArr = this.getClientAsFTP().listFiles(nextFileName);
          if (ftpFileArr != null && ftpFileArr.length > 0) {
            for (FTPFile ftpFile : ftpFileArr) {
              if (nextFileName.equals(ftpFile.getName()) && ftpFile != null) {
                fileProps.setFileTime(new Date(ftpFile.getTimestamp().getTimeInMillis()));
              }
            }
          }
        }
      } catch (Exception ex) {
        Log.debug(this.getClass(), ex);
      }

      // The listener reports transfer progress to the workflow item, measured against the expected
      // fileSize.
      this.getClientAsFTP().setCopyStreamListener(new BGCopyStreamListener(workFlowItem, fileSize));
      this.getClientAsFTP().retrieveFile(nextFileName, fos);
      String replyString = this.getClientAsFTP().getReplyString();
      int reply = this.getClientAsFTP().getReplyCode();
      this.getWorkFlowItem().appendStatusMessage(" - " + LocalizedText.encodeKey("_REPLY_MSG_") + replyString);
      // RETR counts as successful only with a 2xx completion reply; anything else is reported as a
      // failed get.
      if (!FTPReply.isPositiveCompletion(reply)) {
        throw new BridgeGateException(LocalizedText.encodeKey("ERR_CMPLT_GET_REQ_") + replyString);
      }

      // The file name, its remote directory and the local byte count after the download are stored
      // as variables for this workflow item, but only when a session exists.
      if (this.getWorkFlowItem().getWfSession() != null) {
        this.getWorkFlowItem()
            .getWfSession()
            .addWfItemVar(this.getWorkFlowItem().getId(), "FILENAME", nextFileName);
        this.getWorkFlowItem()
            .getWfSession()
            .addWfItemVar(this.getWorkFlowItem().getId(), "FILE_LOCATION", dir);
        this.getWorkFlowItem()
            .getWfSession()
            .addWfItemVar(this.getWorkFlowItem().getId(), "DATA_SIZE", "" + file.length());
      }
    } catch (SocketException se) {
      // While retryCount is 0, a socket error is not thrown; it is reported through the true flag
      // in the result so the caller can decide to retry.
      if (retryCount == 0) {
        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("ERR_SOK_EXCPT"));
        Log.debug(this.getClass(), LocalizedText.getLocalizedString("ERR_SOK_EXCPT"));
        hasSocketException = true;
      } else {
        this.getWorkFlowItem()
            .getWfSession()
            .removeFromProcessedFiles(fileProps, this.getWorkFlowItem().getId());
        Log.debug(this.getClass(), se);
        setHasMoreData(false);
        this.getWorkFlowItem()
            .appendStatusMessage(
                LocalizedText.encodeKey("ERR_CMPLT_GET_REQ_")
                    + LocalizedText.encodeKey("_HOST_")
                    + host
                    + LocalizedText.encodeKey("_DIR_NM_")
                    + dir
                    + "/"
                    + nextFileName
                    + "."
                    + se.getMessage());
        throw new BridgeGateException(
            LocalizedText.encodeKey("ERR_CMPLT_GET_REQ_")
                + LocalizedText.encodeKey("_HOST_")
                + host
                + LocalizedText.encodeKey("_DIR_NM_")
                + dir
                + "/"
                + nextFileName
                + "."
                + se.getMessage(),
            se);
      }
    } catch (Exception e) {
      // Removing the file from the session's processed files undoes its processed mark for this
      // item before the error is reported.
      this.getWorkFlowItem()
          .getWfSession()
          .removeFromProcessedFiles(fileProps, this.getWorkFlowItem().getId());
      Log.debug(this.getClass(), "FTPAdapter exception =" + e.getMessage());
      setHasMoreData(false);
      String errMsg = "";
      if (e.getMessage() != null) {
        errMsg += " " + e.getMessage();
      } else {
        errMsg += LocalizedText.encodeKey("ERR_FTP_NOT_SET");
      }
      // A read timeout returns left(e) without a status message or exception, handing the decision
      // back to the caller. The finally block still runs before the return.
      if (e instanceof SocketTimeoutException && e.getMessage().endsWith("Read timed out")) {
        setHasMoreData(false);
        return Either.left(e);
      }

      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_CMPLT_GET_REQ_")
                  + LocalizedText.getLocalizedString("_HOST_")
                  + host
                  + LocalizedText.encodeKey("_DIR_NM_")
                  + dir
                  + "/"
                  + nextFileName
                  + "."
                  + errMsg);
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_CMPLT_GET_REQ_")
              + LocalizedText.getLocalizedString("_HOST_")
              + host
              + LocalizedText.getLocalizedString("_DIR_NM_")
              + dir
              + "/"
              + nextFileName
              + "."
              + errMsg,
          e);
    } finally {
      // The saved directory is restored and any error doing so is ignored, so restoring cannot
      // hide the original result or exception.
      try {
        if (saveStartDir != null && saveStartDir.length() > 0) {
          this.getClientAsFTP().changeWorkingDirectory(saveStartDir);
        }
      } catch (Exception ce) {
      }

      try {
        fos.close();
      } catch (Exception ioe) {
        this.getWorkFlowItem()
            .appendStatusMessage(LocalizedText.encodeKey("WRN_UNBL_CLS_GET_STREAM"));
        Log.debug(this.getClass(), LocalizedText.getLocalizedString("WRN_UNBL_CLS_GET_STREAM"));
      }
    }

    // Elapsed time is converted from nanoseconds to milliseconds; 2,500,000,000 ns becomes 2500
    // ms.
    Log.debug(
        this.getClass(),
        () ->
            "getFile() elapsed time "
                + DateUtil.formatTimeString(
                    (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
    return Either.right(hasSocketException);
  }

  /**
   * Deletes fileName from the configured dir field and reports the result only through status
   * messages. A refused delete or an exception never reaches the caller. The CWD is skipped when
   * dir is null, empty or ".", and the starting directory is restored at the end.
   */
  public void deleteFile(String fileName) {

    String saveStartDir = "";
    try {
      try {
        this.getWorkFlowItem()
            .appendStatusMessage(
                LocalizedText.encodeKey("FRG_ATTEMPT_DEL_FILE_") + dir + "/" + fileName);
        saveStartDir = this.getClientAsFTP().printWorkingDirectory();
        if (dir != null && dir.length() > 0 && !dir.equals(".")) {
          this.getClientAsFTP().changeWorkingDirectory(dir);
        }
        boolean deleteFlag = this.getClientAsFTP().deleteFile(fileName);
        this.getWorkFlowItem()
            .appendStatusMessage(
                "-"
                    + LocalizedText.encodeKey("_DELETED_")
                    + deleteFlag
                    + "-"
                    + LocalizedText.encodeKey("_REPLY_MSG_")
                    + this.getClientAsFTP().getReplyString());
        // A false result from DELE only adds a status message; the method still returns normally.
        if (!deleteFlag) {
          this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_SOME_FTP_NODEL"));
        }
      } catch (Exception e) {
        String errMsg;
        if (e.getMessage() != null) {
          errMsg = " " + e.getMessage();
        } else {
          errMsg = LocalizedText.encodeKey("ERR_FTP_NOT_SET");
        }
        this.getWorkFlowItem()
            .appendStatusMessage(
                LocalizedText.encodeKey("ERR_FTP_DEL_")
                    + LocalizedText.getLocalizedString("_HOST_")
                    + host
                    + LocalizedText.encodeKey("_DIR_NM_")
                    + dir
                    + "/"
                    + fileName
                    + "."
                    + errMsg);
      }
    } finally {
      try {
        if (saveStartDir != null && saveStartDir.length() > 0) {
          this.getClientAsFTP().changeWorkingDirectory(saveStartDir);
        }
      } catch (Exception ioe) {
      }
    }
  }

  /**
   * Lists the files of dir, entered relative to the current remote directory, that match query.
   * Each result is tagged with fullDir, the path relative to the listing root. With allSubDirs it
   * also descends into every directory and symbolic link. Each call leaves by CWD "..". Before a
   * walk, the caller must clear listingDirs.
   */
  private ArrayList<FileProperties> getListingRecursive(
      String fullDir, String dir, String query, boolean allSubDirs) throws Exception {

    ArrayList<FileProperties> fileListing = new ArrayList<>();
    long tm = System.nanoTime();
    FTPFile ftpFiles[] = null;

    if (query == null) {
      query = "";
    }

    // Stays true when dir is empty, meaning the current directory is listed in place. It also
    // stays true when the CWD throws, because the exception is only logged.
    boolean changeDir = true;
    try {
      if (dir.length() > 0) {
        changeDir = this.getClientAsFTP().changeWorkingDirectory(dir);
        // A rooted path that the server refuses is tried once more as a relative path; "/in" is
        // retried as "in".
        if (!changeDir && (dir.startsWith("/") || dir.startsWith("\\"))) {
          changeDir = this.getClientAsFTP().changeWorkingDirectory(dir.substring(1));
        }
      }
    } catch (Exception e) {
      Log.debug(this.getClass(), "Unable to change dir");
    }

    this.getWorkFlowItem()
        .appendStatusMessage(
            LocalizedText.encodeKey("CHANGING_DIRECTORY")
                + " "
                + dir
                + " - "
                + LocalizedText.encodeKey("_REPLY_MSG_")
                + this.getClientAsFTP().getReplyString());

    // A directory that cannot be entered contributes an empty list rather than an error.
    if (changeDir == false) {
      return fileListing;
    }

    // A directory that is already being listed further up is reached again through a link, so it
    // is skipped instead of being entered once more.
    String currentDir = this.getClientAsFTP().printWorkingDirectory();
    // The server's PWD path identifies the directory. add returns false if an ancestor call is
    // still listing the same path.
    if (currentDir != null && !listingDirs.add(currentDir)) {
      return fileListing;
    }

    String dirQry = query;
    // For recursive or match-all queries the whole directory is listed and filtered locally
    // through matchFileDirectory; otherwise the query is passed to the server as the LIST
    // argument.
    if (allSubDirs || query.equals("*.*") || query.equals("**")) {
      dirQry = "";
    }

    Log.debug(
        this.getClass(),
        () ->
            "getListingRecursive() 1 elapsed time "
                + DateUtil.formatTimeString(
                    (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
    ftpFiles = this.getClientAsFTP().listFiles(dirQry);
    int replyCode = this.getClientAsFTP().getReplyCode();
    // A 5xx reply to a LIST with an empty query is retried once as a plain LIST with no argument.
    if (replyCode > 499 && replyCode < 600 && query.length() == 0) {
      Log.debug(
          this.getClass(),
          () ->
              "getListingRecursive() 2 elapsed time "
                  + DateUtil.formatTimeString(
                      (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
      ftpFiles = this.getClientAsFTP().listFiles();
    }

    if (ftpFiles != null && ftpFiles.length > 0) { // loop thru the files
      Log.debug(
          this.getClass(),
          LocalizedText.getLocalizedString("_REPLY_MSG_") + this.getClientAsFTP().getReplyString());
      for (int i = 0; i < ftpFiles.length; i++) {
        String thisName = ftpFiles[i].getName();
        int type = ftpFiles[i].getType();
        // An entry is kept only when all of these hold: matchFileDirectory accepts its name, it is
        // neither a link nor a directory, it is not ".", "./" or "..", containsDirectory accepts
        // fullDir, the name is non-empty, and the name is not a server error text parsed as a
        // file.
        boolean addThisFile = matchFileDirectory(query, thisName);
        if (addThisFile
            && type != FTPFile.SYMBOLIC_LINK_TYPE
            && type != FTPFile.DIRECTORY_TYPE
            && !"./".equals(thisName)
            && !".".equals(thisName)
            && !"..".equals(thisName)
            && containsDirectory(fullDir)
            && thisName.length() > 0
            && thisName.indexOf("such file or directory") == -1) {
          // Some servers return names with a path; "in/a.txt" becomes "a.txt", so the entry's
          // location comes only from fullDir.
          if (thisName.indexOf("/") != -1) { // If the filename contains its full path then strip the path
            thisName = thisName.substring(thisName.lastIndexOf("/") + 1);
          }
          if (thisName.indexOf("/") != -1) { // If the filename contains its full path then strip the path
            thisName = thisName.substring(thisName.lastIndexOf("/") + 1);
          }
          FileProperties fileProps =
              new FileProperties(
                  thisName, fullDir, ftpFiles[i].getTimestamp().getTime(), ftpFiles[i].getSize());
          fileListing.add(fileProps);
        }
      }
    }

    this.getWorkFlowItem()
        .appendStatusMessage(dir + " " + LocalizedText.encodeKey("FRG_LIST_SIZE_") + fileListing.size());
    // A second LIST of "." finds the subdirectories whatever the file query was. Links are
    // followed like directories, and listingDirs stops a link from leading back into a directory
    // that is still being listed.
    if (allSubDirs) {
      Log.debug(
          this.getClass(),
          () ->
              "getListingRecursive() 3 elapsed time "
                  + DateUtil.formatTimeString(
                      (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
      ftpFiles = this.getClientAsFTP().listFiles(".");
      if (ftpFiles != null && ftpFiles.length > 0) {
        this.getWorkFlowItem()
            .appendStatusMessage(
                " - "
                    + LocalizedText.encodeKey("_REPLY_MSG_")
                    + this.getClientAsFTP().getReplyString());
        Log.debug(
            this.getClass(),
            LocalizedText.getLocalizedString("_REPLY_MSG_")
                + this.getClientAsFTP().getReplyString());
        for (int i = 0; i < ftpFiles.length; i++) {
          if (ftpFiles[i] == null) {
            continue;
          }
          String newDir = ftpFiles[i].getName();
          int type = ftpFiles[i].getType();
          if ((type == FTPFile.DIRECTORY_TYPE || type == FTPFile.SYMBOLIC_LINK_TYPE)
              && !"./".equals(newDir)
              && !".".equals(newDir)
              && !"..".equals(newDir)) {
            // The child's reported path joins the current one with a slash; "" plus "sub" gives
            // "sub", and "in" plus "sub" gives "in/sub".
            String newFullDir = fullDir;
            if (newFullDir.length() > 0) {
              newFullDir = newFullDir + "/";
            }
            newFullDir = newFullDir + newDir;
            fileListing.addAll(getListingRecursive(newFullDir, newDir, query, allSubDirs));
            // The child ends with CWD "..", which need not lead back here if the child was entered
            // through a link. The absolute path saved earlier is used instead.
            if (currentDir != null) {
              this.getClientAsFTP().changeWorkingDirectory(currentDir);
            }
          }
        }
      }
    }

    // Moves one level up for the caller; for the top call, getListing afterwards restores the
    // directory it saved.
    try {
      this.getClientAsFTP().changeWorkingDirectory("..");
    } catch (Exception e) {
      Log.debug(this.getClass(), "Unable to change dir");
    }
    // Only ancestors are meant to block a directory, so it is released here and a sibling branch
    // may still list the same path.
    if (currentDir != null) {
      listingDirs.remove(currentDir);
    }
    Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_LIST_SIZE_") + fileListing.size());
    Log.debug(
        this.getClass(),
        () ->
            "getListingRecursive() 4 elapsed time "
                + DateUtil.formatTimeString(
                    (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
    return fileListing;
  }

  public ArrayList<FileProperties> getListing(String dir, String query)
      throws BridgeGateException {

    long tm = System.nanoTime();
    ArrayList<FileProperties> fileListing = new ArrayList<>();
    try {
      query = FileUtil.makePathConsistant(query);
      this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_LIST_FOR_") + query);
      parseRequiredDirectories(query);
      boolean allSubDirs = false;
      if (query.startsWith("**")) {
        allSubDirs = true;
        query = query.substring(2);
        if (query.length() > 0 && query.charAt(0) == '/') {
          query = query.substring(1);
        }
      }
      if (dir.endsWith("/") || dir.endsWith("\\")) {
        dir = dir.substring(0, dir.length() - 1);
      }
      if (query.indexOf("/") != -1) {
        query = query.substring(query.lastIndexOf("/") + 1);
        if (query.startsWith("**")) {
          allSubDirs = true;
        }
      }
      Log.debug(this.getClass(), "Listing Query" + query);
      String saveStartDir = this.getClientAsFTP().printWorkingDirectory();
      Log.debug(
          this.getClass(),
          () ->
              "getListing() 1 elapsed time "
                  + DateUtil.formatTimeString(
                      (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
      // Clearing here drops paths left in the set by an earlier walk that ended in an exception.
      listingDirs.clear();
      fileListing.addAll(getListingRecursive(dir, dir, query, allSubDirs));

      // The starting directory is restored only on success; when an exception is thrown, the
      // remote directory is left wherever the walk stopped.
      if (saveStartDir != null && saveStartDir.length() > 0) {
        this.getClientAsFTP().changeWorkingDirectory(saveStartDir);
      }
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("TOTAL_LIST_SIZE") + " " + fileListing.size());
    } catch (UnknownHostException e) {
      Log.debug(this.getClass(), e);
      setHasMoreData(false);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_RET_FILE_LIST_")
                  + host
                  + " "
                  + LocalizedText.encodeKey("UNREACHEABLE")
                  + "."
                  + LocalizedText.encodeKey("ERR_CHK_CONN_"));
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_RET_FILE_LIST_")
              + host
              + " "
              + LocalizedText.encodeKey("UNREACHEABLE")
              + "."
              + LocalizedText.encodeKey("ERR_CHK_CONN_"),
          e);
    } catch (ConnectException e1) {
      Log.debug(this.getClass(), e1);
      setHasMoreData(false);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_RET_FILE_LIST_")
                  + host
                  + "."
                  + LocalizedText.encodeKey("ERR_REFUSE_CONN_"));
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_RET_FILE_LIST_")
              + host
              + "."
              + LocalizedText.encodeKey("ERR_REFUSE_CONN_"),
          e1);
    } catch (Exception e2) {
      String errMsg = "";
      if (e2.getMessage() != null) {
        errMsg += " " + e2.getMessage();
      }
      Log.debug(this.getClass(), e2);
      setHasMoreData(false);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_RET_FILE_LIST_")
                  + host
                  + " for "
                  + query
                  + "."
                  + errMsg);
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_RET_FILE_LIST_")
              + host
              + " "
              + LocalizedText.encodeKey("FOR")
              + " "
              + query
              + "."
              + errMsg,
          e2);
    }
    Log.debug(
        this.getClass(),
        () ->
            "getListing() 2 elapsed time "
                + DateUtil.formatTimeString(
                    (System.nanoTime() - tm) / 1000000L, Locale.getDefault()));
    return fileListing;
  }

  /**
   * Sends each line of preScripting as a raw command after expanding session variables through the
   * adapter. StringTokenizer skips empty lines, so blank lines send nothing. The first non-2xx
   * reply stops the script. Any failure clears hasMoreData and is rethrown as a
   * BridgeGateException that quotes the whole script text.
   */
  public void executePreFTPScript() throws Exception {
    try {
      if (preScripting != null && preScripting.length() > 0) {
        StringTokenizer tokenizer = new StringTokenizer(preScripting, "\n");
        while (tokenizer.hasMoreTokens()) {
          String thisPre = tokenizer.nextToken();
          this.getWorkFlowItem()
              .appendStatusMessage(
                  LocalizedText.encodeKey("_PRE_SCRPT_")
                      + adapter.expandWithSessionVars(id, thisPre, ""));
          Log.debug(
              this.getClass(),
              LocalizedText.getLocalizedString("_PRE_SCRPT_")
                  + adapter.expandWithSessionVars(id, thisPre, ""));
          // The line is expanded again for sending, so the status text, the log entry and the
          // command sent come from three separate expansions of the same line.
          this.getClientAsFTP().sendCommand(adapter.expandWithSessionVars(id, thisPre, ""));
          int reply = this.getClientAsFTP().getReplyCode();
          this.getWorkFlowItem()
              .appendStatusMessage(
                  " - " + LocalizedText.encodeKey("_REPLY_MSG_") + this.getClientAsFTP().getReplyString());
          Log.debug(
              this.getClass(),
              LocalizedText.getLocalizedString("_REPLY_MSG_")
                  + this.getClientAsFTP().getReplyString());
          if (!FTPReply.isPositiveCompletion(reply)) {
            this.getWorkFlowItem()
                .appendStatusMessage(
                    LocalizedText.encodeKey("ERR_CMPLT_REQ_")
                        + LocalizedText.encodeKey("_HOST_")
                        + host
                        + "."
                        + LocalizedText.encodeKey("_MSG_NEG_RESP_BEFORE_")
                        + reply
                        + ":"
                        + this.getClientAsFTP().getReplyString());
            throw new BridgeGateException(
                LocalizedText.encodeKey("ERR_CMPLT_REQ_")
                    + LocalizedText.encodeKey("_HOST_")
                    + host
                    + "."
                    + LocalizedText.encodeKey("_MSG_NEG_RESP_BEFORE_")
                    + reply
                    + ":"
                    + this.getClientAsFTP().getReplyString());
          }
        }
      }
    } catch (Exception scriptPostException) {
      Log.debug(this.getClass(), scriptPostException);
      setHasMoreData(false);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_CMPLT_REQ_")
                  + LocalizedText.encodeKey("_HOST_")
                  + host
                  + "."
                  + LocalizedText.encodeKey("ERR_CHK_BEFORE_SCRPT_")
                  + preScripting);
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_CMPLT_REQ_")
              + LocalizedText.encodeKey("_HOST_")
              + host
              + "."
              + LocalizedText.encodeKey("ERR_CHK_BEFORE_SCRPT_")
              + preScripting,
          scriptPostException);
    }
  }

  /**
   * Works like executePreFTPScript for the postScripting lines, but adds no debug entry per line,
   * and its failure handler only throws, without appending a status message.
   */
  public void executePostFTPScript() throws Exception {
    try {
      if (postScripting != null
          && postScripting.length() > 0
          && postScripting.length() > 0) {
        StringTokenizer tokenizer = new StringTokenizer(postScripting, "\n");
        while (tokenizer.hasMoreTokens()) {
          String thisPost = tokenizer.nextToken();
          this.getWorkFlowItem()
              .appendStatusMessage(
                  LocalizedText.encodeKey("_POST_SCRPT_")
                      + " "
                      + adapter.expandWithSessionVars(id, thisPost, ""));
          this.getClientAsFTP().sendCommand(adapter.expandWithSessionVars(id, thisPost, ""));
          int reply = this.getClientAsFTP().getReplyCode();
          this.getWorkFlowItem()
              .appendStatusMessage(
                  " - " + LocalizedText.encodeKey("_REPLY_MSG_") + this.getClientAsFTP().getReplyString());
          if (!FTPReply.isPositiveCompletion(reply)) {
            this.getWorkFlowItem()
                .appendStatusMessage(
                    LocalizedText.encodeKey("ERR_CMPLT_REQ_")
                        + LocalizedText.encodeKey("_HOST_")
                        + host
                        + "."
                        + LocalizedText.encodeKey("_MSG_NEG_RESP_AFTER_")
                        + reply
                        + ":"
                        + this.getClientAsFTP().getReplyString());
            throw new BridgeGateException(
                LocalizedText.encodeKey("ERR_CMPLT_REQ_")
                    + LocalizedText.encodeKey("_HOST_")
                    + host
                    + "."
                    + LocalizedText.encodeKey("_MSG_NEG_RESP_AFTER_")
                    + reply
                    + ":"
                    + this.getClientAsFTP().getReplyString());
          }
        }
      }
    } catch (Exception scriptPostException) {
      Log.debug(this.getClass(), scriptPostException);
      setHasMoreData(false);
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_CMPLT_REQ_")
              + LocalizedText.encodeKey("_HOST_")
              + host
              + ". "
              + LocalizedText.encodeKey("ERR_CHK_AFTER_SCRPT_")
              + postScripting,
          scriptPostException);
    }
  }

  /**
   * Uploads the stream to destFileName inside destDir. Every failure closes the connection through
   * disconnect before throwing, so the caller has to connect again. The input is a local file
   * stream when the DataStream has a file, and its bytes in memory otherwise. It is closed in the
   * finally block, but an error while opening it escapes before the try.
   */
  public void putFile(String destDir, String destFileName, DataStream ds) throws Exception {
    InputStream input = null;

    if (ds.getFile() != null) {
      input = new FileInputStream(ds.getFile());
    } else {
      input = new ByteArrayInputStream(ds.getAsByteArray());
    }

    try {
      String replyString = "";
      int reply = 0;
      // An empty or null destDir leaves the upload in the current remote directory.
      if (destDir != null && destDir.length() > 0) {
        this.getClientAsFTP().changeWorkingDirectory(destDir);
        replyString = this.getClientAsFTP().getReplyString();
        reply = this.getClientAsFTP().getReplyCode();
        // A relative destDir that the server refuses is retried once as an absolute path; "out" is
        // retried as "/out".
        if (!FTPReply.isPositiveCompletion(reply) && !destDir.startsWith("/")) {
          this.getClientAsFTP().changeWorkingDirectory("/" + destDir);
          replyString = this.getClientAsFTP().getReplyString();
          reply = this.getClientAsFTP().getReplyCode();
        }
        // The directory is created only when the adapter's CREATE_DIRS attribute equals "TRUE",
        // ignoring case. Otherwise the CWD failure ends the upload.
        if (!FTPReply.isPositiveCompletion(reply)) {
          String createDirs = (String) adapter.getAdapterAttributeMap().get("CREATE_DIRS");
          if (!"TRUE".equalsIgnoreCase(createDirs)) {
            this.getWorkFlowItem()
                .appendStatusMessage("CWD " + destDir + " - " + LocalizedText.encodeKey("_REPLY_MSG_") + replyString);
            disconnect();
            throw new BridgeGateException(replyString);
          }
          // A single MKD is sent with the absolute path; parent directories have to exist already
          // unless the server creates them itself.
          this.getClientAsFTP().makeDirectory(destDir.startsWith("/") ? destDir : "/" + destDir);
          reply = this.getClientAsFTP().getReplyCode();
          if (!FTPReply.isPositiveCompletion(reply)) {
            replyString = this.getClientAsFTP().getReplyString();
            this.getWorkFlowItem()
                .appendStatusMessage("MKD " + destDir + " - " + LocalizedText.encodeKey("_REPLY_MSG_") + replyString);
            disconnect();
            throw new BridgeGateException(replyString);
          }
          this.getClientAsFTP().changeWorkingDirectory(destDir.startsWith("/") ? destDir : "/" + destDir);
          reply = this.getClientAsFTP().getReplyCode();
          if (!FTPReply.isPositiveCompletion(reply)) {
            replyString = this.getClientAsFTP().getReplyString();
            this.getWorkFlowItem()
                .appendStatusMessage("CWD " + destDir + " - " + LocalizedText.encodeKey("_REPLY_MSG_") + replyString);
            disconnect();
            throw new BridgeGateException(replyString);
          }
        }
      }

      // setBufferSize(0) leaves the choice of buffer size to the client library.
      this.getClientAsFTP().setBufferSize(0);
      this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_STORE_") + destFileName);
      this.getClientAsFTP().setCopyStreamListener(new BGCopyStreamListener(workFlowItem, ds.getDataStreamSize()));
      // The file is stored under destFileName in whatever directory the steps above ended in.
      this.getClientAsFTP().storeFile(destFileName, input);
      replyString = this.getClientAsFTP().getReplyString();
      this.getWorkFlowItem().appendStatusMessage(" - " + LocalizedText.encodeKey("_REPLY_MSG_") + replyString);
      reply = this.getClientAsFTP().getReplyCode();
      // Success is judged from the reply code, not from the boolean that storeFile returns.
      if (!FTPReply.isPositiveCompletion(reply)) {
        disconnect();
        throw new BridgeGateException(replyString);
      }
    } catch (java.net.SocketException se) {
      disconnect();
      Log.debug(this.getClass(), se.getMessage());
      setHasMoreData(false);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_CMPLT_PUT_REQ_")
                  + LocalizedText.encodeKey("ERR_SND_DATA")
                  + LocalizedText.encodeKey("_HOST_")
                  + host
                  + LocalizedText.encodeKey("_OUT_DIR_NM_")
                  + destDir
                  + " "
                  + se.getMessage());
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_CMPLT_PUT_REQ_")
              + LocalizedText.encodeKey("ERR_SND_DATA")
              + LocalizedText.encodeKey("_HOST_")
              + host
              + LocalizedText.encodeKey("_OUT_DIR_NM_")
              + destDir
              + " "
              + se.getMessage(),
          se);
    } catch (java.lang.Exception innerEx) {
      disconnect();
      Log.debug(this.getClass(), innerEx.getMessage());
      setHasMoreData(false);
      this.getWorkFlowItem()
          .appendStatusMessage(
              LocalizedText.encodeKey("ERR_CMPLT_PUT_REQ_")
                  + LocalizedText.encodeKey("ERR_CHK_OUT_DIR_")
                  + LocalizedText.encodeKey("_HOST_")
                  + host
                  + LocalizedText.encodeKey("_OUT_DIR_NM_")
                  + destDir
                  + " "
                  + innerEx.getMessage());
      throw new BridgeGateException(
          LocalizedText.encodeKey("ERR_CMPLT_PUT_REQ_")
              + LocalizedText.encodeKey("ERR_CHK_OUT_DIR_")
              + LocalizedText.encodeKey("_HOST_")
              + host
              + LocalizedText.encodeKey("_OUT_DIR_NM_")
              + destDir
              + " "
              + innerEx.getMessage(),
          innerEx);
    } finally {
      try {
        input.close();
      } catch (Exception ioe) {
        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("WRN_UNBL_CLS_PUT_STREAM"));
      }
    }
  }

  public IAdapter getAdapter() {
    return adapter;
  }

  public void setAdapter(IAdapter adapter) {
    this.adapter = adapter;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getAscii() {
    return ascii;
  }

  public void setAscii(String ascii) {
    this.ascii = ascii;
  }

  public String getDestFileName() {
    return destFileName;
  }

  public void setDestFileName(String destFileName) {
    this.destFileName = destFileName;
  }

  public String getDir() {
    return dir;
  }

  public void setDir(String dir) {
    this.dir = dir;
  }

  public String getFileMask() {
    return fileMask;
  }

  public void setFileMask(String fileMask) {
    this.fileMask = fileMask;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  public void setKeyPassword(String keyPassword) {
    this.keyPassword = keyPassword;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPasv() {
    return pasv;
  }

  public void setPasv(String pasv) {
    this.pasv = pasv;
  }

  public String getPostScripting() {
    return postScripting;
  }

  public void setPostScripting(String postScripting) {
    this.postScripting = postScripting;
  }

  public String getPreScripting() {
    return preScripting;
  }

  public void setPreScripting(String preScripting) {
    this.preScripting = preScripting;
  }

  public String getSaveDir() {
    return saveDir;
  }

  public void setSaveDir(String saveDir) {
    this.saveDir = saveDir;
  }

  public String getSsh() {
    return ssh;
  }

  public void setSsh(String ssh) {
    this.ssh = ssh;
  }

  public String getSsl() {
    return ssl;
  }

  public void setSsl(String ssl) {
    this.ssl = ssl;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getConnectionStrategy() {
    return connectionStrategy;
  }

  public void setConnectionStrategy(String connectionStrategy) {
    this.connectionStrategy = connectionStrategy;
  }

  /**
   * Within this class the flag is only ever set to false, on the failure paths of the transfer,
   * listing and script methods.
   */
  public boolean isHasMoreData() {
    return hasMoreData;
  }

  public void setHasMoreData(boolean hasMoreData) {
    this.hasMoreData = hasMoreData;
  }

  public IWorkflowItem getWorkFlowItem() {
    return workFlowItem;
  }

  public void setWorkFlowItem(IWorkflowItem workflowItem) {
    this.workFlowItem = workflowItem;
  }

  /**
   * An existing client counts as open only when it is connected and a NOOP round trip succeeds. An
   * I/O error or NullPointerException during the check gives false. A null client also gives
   * false, without creating one.
   */
  @Override
  public boolean isOpen() {
    boolean open = false;
    if (this.ftp != null) {
      try {
        if (this.getClientAsFTP().isConnected()) {
          this.getClientAsFTP().noop();
          open = true;
        } else {
          open = false;
        }
      } catch (NullPointerException e) {
        open = false;
      } catch (IOException e) {
        open = false;
      }
    }
    return open;
  }

  /**
   * The port chosen by the last connect call; it is 21 before any connect.
   */
  public int getPort() {
    return port_to_connect;
  }
}
