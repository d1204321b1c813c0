package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {
  private SessionManager sessionMgr;
  private Msger msger;
  private String certMgrView;
  private String addCertView;
  private String createCertView;

  /**
   * Upload JKS on the cluster
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   * @return the certmgr view
   * @throws Exception
   */
  public ModelAndView uploadSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Map model = new HashMap();
    User _user = (User) sessionMgr.getUser(request);
    Account account = new Account();
    ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
    if (_accounts != null && (_accounts.size() == 1)) {
      account = (Account) _accounts.get(0);
    }
    else {
      account = new Account();
    }
// Process the uploaded file
    String fileUploadTmpDir = "";
    String password = null;
    String selectedOption = null;
    String uploadFileName = null;
    String alias = null;
    String serverIp = null;
    try {
      fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp", 4);
    } catch (Throwable e) {}
    File tmpDir = new File(fileUploadTmpDir);
    UploadListener listener = new UploadListener(request, 0L);
    if (ServletFileUpload.isMultipartContent(request)) {
      DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
      factory.setRepository(tmpDir);
      ServletFileUpload upload = new ServletFileUpload(factory);
      try {
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
          FileItem item = (FileItem) iter.next();

          if (item.isFormField()) {
            String key = item.getFieldName();
            String value = item.getString();
            if (key.equalsIgnoreCase("password")) {
              password = value;
            }
            if (key.equalsIgnoreCase("cert")) {
              selectedOption = value;
            }
            if (key.equalsIgnoreCase("SERVER_IP")) {
              serverIp = value;
            }
          }
          else {
            uploadFileName = FileUtil.getFileNameFromPath(item.getName());
            File uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
            uploadedFile.deleteOnExit();
            item.write(uploadedFile);
          }
        }
      } catch (FileUploadException e) {
        Log.error(this.getClass(), e.getMessage(), e);
      } catch (Exception e) {
        Log.error(this.getClass(), e.getMessage(), e);
      }
      File upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
      boolean fileExists = upFile.exists();
      if (fileExists) {
        if (!upFile.canRead()) {
          throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
        }
      }
      else {
        msger.ERR("Uploading failed", null);
        throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
      }
      try {
        if (serverIp == null) {
          serverIp = sessionMgr.getServerIp(request);
        }
        byte[] fileData = org.apache.commons.io.FileUtils.readFileToByteArray(upFile);
        SystemManager.getFileEJB().writeFileToServer(serverIp, fileData, FileUtil.makePathConsistant("tmp" + File.separator + uploadFileName), 4);
        SystemManager.getSystem(serverIp).uploadJksOnCluster(upFile, password);
        uploadLogEvent(_user, account, request, upFile.getName());
        model.put("UPLOADED_JKS", true);
      }
      catch (Exception e) {
        msger.ERR("Keystore was tampered with, or password was incorrect", e.getLocalizedMessage());
        uploadLogEventFailed(_user, account, request, upFile);
        fetchServerIp(request, model);
        model.put("UPLOADED_JKS", false);
        return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/upload", model);
      }
    }
    return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model);
  }


  public ModelAndView createCertView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, UnknownHostException {
    Map model = new HashMap();
    model = fetchServerIp(request, model);
    String serverIp = sessionMgr.getServerIp(request);
    model.put("JKS_PATH", SystemManager.getSystem(serverIp).getJksPath());
    return new ModelAndView(createCertView, model);
  }

  /**
   * to view the certificate manager page
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   * @return a JSP
   * @throws CommandExecutionException
   */
  public ModelAndView certMgrView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
    Map model = new HashMap();
    User user = (User) sessionMgr.getUser(request);
    String serverIP = null;
    try {
      String filterKey = request.getParameter("filterValue");
      serverIP = (String) request.getAttribute("SERVER_IP");
      if (serverIP == null) {
        serverIP = request.getParameter("SERVER_IP");
      }
      if (serverIP == null) {
        serverIP = sessionMgr.getServerIp(request);
      } else {
        sessionMgr.setServerIp(request, serverIP);
      }
      model.put("SERVER_IP", serverIP);
      List<KeyStoreProperties> props = SystemManager.getSystem(serverIP).getKeyStoreCerts();
      if (StringUtils.isNotBlank(filterKey)) {
        props = props.stream().filter(s -> s.getKeyAlias().toUpperCase().contains(filterKey.toUpperCase()) ).collect(Collectors.toList());
        model.put("CERTIFICATE_MGR", props);
        model.put("filterKeyVal", filterKey);
      } else {
        model.put("CERTIFICATE_MGR", props);
      }
      int expiredListCount = props.stream().filter(s -> (null != s.expiredOrExpiring()) && (s.expiredOrExpiring().equalsIgnoreCase("expired")) ).collect(Collectors.toList()).size();
      model.put("expiredListCount" ,expiredListCount);
      int expiringListCount = props.stream().filter(s -> (null != s.expiredOrExpiring()) && s.expiredOrExpiring().equalsIgnoreCase("expiring") ).collect(Collectors.toList()).size();
      model.put("expiringListCount", expiringListCount);
    }
    catch (Exception ex) {
      model.put("CERTIFICATE_MGR", new ArrayList<KeyStoreProperties>());
      model.put("ERROR_MSG", ex.getMessage());
    }
    if (request.getParameter("UPLOADED_JKS") != null) {
      if (Boolean.valueOf(request.getParameter("UPLOADED_JKS"))) {
        msger.INFO("Keystore uploaded or restored successfully. Please restart the Bridgegate Service to reload the current JKS.", null);
      }
    }

    addCertUserRights(request, model);
    model = fillinServerIdentificationForDisplay(serverIP, model);

    return new ModelAndView(certMgrView, model);
  }

  /**
   * submit for adding cert and uploading through copy and paste
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   */
  public ModelAndView certSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Map model = new HashMap();
    User _user = (User) sessionMgr.getUser(request);
    java.util.Enumeration<String> params = request.getParameterNames();
    while (params.hasMoreElements()){
      String paramName = params.nextElement();
       Log.info(this.getClass(), "Parameter Name - "+paramName);
    }

    Account account = new Account();
    ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
    if (_accounts != null && (_accounts.size() == 1)) {
      account = (Account) _accounts.get(0);
    }
    else {
      account = new Account();
    }


    // Process the uploaded file
    String fileUploadTmpDir = "";
    String password = null;
    String keyPasword = null;
    String certPassword = null;
    String selectedOption = null;
    String uploadFileName = null;
    String secondFileName = null;
    String certificateChain = null;
    String certificateBody = null;
    String certPrivateKey = null;
    String alias = null;
    String serverIp = null;

    try {
      fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp", 4);
    } catch (Throwable e) {}
    File tmpDir = new File(fileUploadTmpDir);
    if (!tmpDir.exists()) {
      tmpDir.mkdirs();
    }
    UploadListener listener = new UploadListener(request, 0L);
    if (ServletFileUpload.isMultipartContent(request)) {
      DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
      factory.setRepository(tmpDir);
      ServletFileUpload upload = new ServletFileUpload(factory);
      try {
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
          FileItem item = (FileItem) iter.next();

          if (item.isFormField()) {
            String key = item.getFieldName();
            String value = item.getString();
            if (key.equalsIgnoreCase("password")) {
              if (StringUtils.isNotBlank(value)) {
                password = value;
              }
            }
            if (key.equalsIgnoreCase("cert")) {
              selectedOption = value;
            }
            if (key.equalsIgnoreCase("keyAlias")) {
              alias = value;
            }
            if (key.equalsIgnoreCase("certificateChain")) {
              certificateChain = value;
            }
            if (key.equalsIgnoreCase("certificateBody")) {
              certificateBody = value;
            }
            if (key.equalsIgnoreCase("certPrivateKey")) {
              certPrivateKey = value;
            }
            if (key.equalsIgnoreCase("certificateChain")) {
              certificateChain = value;
            }
            if (key.equalsIgnoreCase("password4")) {
              certPassword = value;
            }
            if (key.equalsIgnoreCase("password3")) {
              keyPasword = value;
            }
            if (key.equalsIgnoreCase("SERVER_IP")) {
              serverIp = value;
              serverIp = sessionMgr.getServerIp(request);
            }
          }
          else {
            if (StringUtils.isNotBlank(item.getName())) {
              String fileName = FileUtil.getFileNameFromPath(item.getName());
              File uploadedFile = null;
              if (null != uploadFileName && !uploadFileName.equalsIgnoreCase(fileName)) {
                secondFileName = fileName;
                uploadedFile = new File(fileUploadTmpDir + "/" + secondFileName);
              } else {
                uploadFileName = fileName;
                uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
              }
              uploadedFile.deleteOnExit();
              item.write(uploadedFile);
            }
          }
        }
      } catch (FileUploadException e) {
        Log.error(this.getClass(), e.getMessage(), e);
      } catch (Exception e) {
        Log.error(this.getClass(), e.getMessage(), e);
      }
      if (StringUtils.isNotBlank(certificateBody)) {
        return handleCopyAndPaste(request, model, certificateBody, certPrivateKey, alias, serverIp, certificateChain);
      }
      File upFile = null;
      File secondFile = null;
      try {
        if (StringUtils.isBlank(uploadFileName)) {
          msger.ERR("Select File Location", "Select File Location");
          throw new IOException("Select File Location");
        }
        upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
        boolean fileExists = upFile.exists();
        if (fileExists) {
          if (!upFile.canRead()) {
            throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
          }
        }
        else {
          msger.ERR("File upload failed", null);
          throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
        }
      }
      catch (Exception e1) {
        fetchServerIp(request, model);
        return new ModelAndView(addCertView, model);
      }
      try {
        byte[] fileData = org.apache.commons.io.FileUtils.readFileToByteArray(upFile);
        SystemManager.getFileEJB().writeFileToServer(serverIp, fileData, FileUtil.makePathConsistant("tmp" + File.separator + uploadFileName), 4);
        if (StringUtils.isNotBlank(secondFileName)) {
          secondFile = new File(fileUploadTmpDir + "/" + secondFileName);
          byte[] fileData1 = org.apache.commons.io.FileUtils.readFileToByteArray(secondFile);
          SystemManager.getFileEJB().writeFileToServer(serverIp, fileData1, FileUtil.makePathConsistant("tmp" + File.separator + secondFileName), 4);
        }
        if (StringUtils.isNotBlank(secondFileName)) {
          Map<String, String> inputs = new HashMap<String, String>();
          inputs.put("alias", alias);
          inputs.put("crtFilePath", upFile.getPath());
          inputs.put("keyFilePath", secondFile.getPath());
          inputs.put("certPassword", certPassword);
          inputs.put("keyPasword", keyPasword);

          Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
          if (updateStatus.containsKey("exception")) {
            throw new Exception((String)updateStatus.get("exception"));
          }
        }
        else if (StringUtils.isNotBlank(selectedOption)) {
          handleCertUpload(password, selectedOption, alias, serverIp, upFile);
        }
        // log this activity
        addLogEvent(_user, account, request, upFile);
      }
      catch (Exception e) {
        String err = "";
        if (null != e.getCause() && null != e.getCause().getMessage()) {
          err = e.getCause().getMessage();
          err = TextUtil.replaceString(err, "java.security.cert.CertificateException: Unable to initialize", "");
          err = TextUtil.replaceString(err, "Unable to initialize, java.io.IOException:", "");
          err = TextUtil.replaceString(err, ",", "");
        } else {
          err = e.getMessage();
        }

        if ("jks".equalsIgnoreCase(selectedOption) || "p12".equalsIgnoreCase(selectedOption)) {
          msger.ERR("Keystore was tampered with, or password was incorrect:" +err, e.getLocalizedMessage());
        }
        else {
          msger.ERR("Could not load certificate. Please verify the certificate is in the correct format: "  +err, e.getLocalizedMessage());
          }
        addLogEventFailed(_user, account, request, upFile);

        fetchServerIp(request, model);
        return new ModelAndView(addCertView, model);
      }
    }

    return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model);
  }

  private ModelAndView handleCopyAndPaste(HttpServletRequest request, Map model, String certificateBody, String certPrivateKey, String alias, String serverIp, String certificateChain) throws Exception{
    Map<String, String> inputs = new HashMap<String, String>();
    BridgeGateController bc = BridgeGateController.getInstance();
    SystemManager.getFileEJB().writeFileToServer(serverIp, certificateBody.getBytes(), FileUtil.makePathConsistant("tmp" + File.separator + "certificateBody"), 4);
    if (StringUtils.isNotBlank(certPrivateKey)) {
      SystemManager.getFileEJB().writeFileToServer(serverIp, certPrivateKey.getBytes(), FileUtil.makePathConsistant("tmp" + File.separator + "certPrivateKey"), 4);
      inputs.put("certPrivateKey", FileUtil.makePathConsistant(bc.getBridgeGateRootDir() + File.separator +  "tmp" + File.separator + "certPrivateKey"));
    }
    if (StringUtils.isNotBlank(certificateChain)) {
      SystemManager.getFileEJB().writeFileToServer(serverIp, certificateChain.getBytes(), FileUtil.makePathConsistant("tmp" + File.separator + "certificateChain"), 4);
      inputs.put("certificateChain", FileUtil.makePathConsistant(bc.getBridgeGateRootDir() + File.separator +  "tmp" + File.separator + "certificateChain"));
    }
    inputs.put("certificateBody", FileUtil.makePathConsistant(bc.getBridgeGateRootDir() + File.separator +  "tmp" + File.separator + "certificateBody"));
    inputs.put("password", bc.getKeystorePassword());
    inputs.put("alias", alias);
    try {
      Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).updatePEMAndPrivateKey(inputs);
      if (updateStatus.containsKey("exception")) {
        throw new Exception((String)updateStatus.get("exception"));
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      msger.ERR("Could not load certificate: " + e1.getMessage() , e1.getLocalizedMessage());
      fetchServerIp(request, model);
      return new ModelAndView(addCertView, model);
    }

    return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model);
  }

  private void handleCertUpload(String password, String selectedOption, String alias, String serverIp, File upFile) throws UnknownHostException, Exception{
    if (selectedOption.equalsIgnoreCase("base64")) {
      Map<String, String> inputs = new HashMap<String, String>();
      inputs.put("alias", alias);
      inputs.put("inputFilePath", upFile.getPath());
      inputs.put("dstPassword", password);
      if (FilenameUtils.getExtension(upFile.getPath()).equalsIgnoreCase("cer")
          || FilenameUtils.getExtension(upFile.getPath()).equalsIgnoreCase("pem")) {
        Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).uploadCerOrDerToKS(inputs);
        if (updateStatus.containsKey("exception")) {
          throw new Exception((String)updateStatus.get("exception"));
        }
      }
      else {
        inputs.put("multipleEntries", "true");
        Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).updatePEMAndPrivateKey(inputs);
        if (updateStatus.containsKey("exception")) {
          throw new Exception((String)updateStatus.get("exception"));
        }
      }
    }
    else if (selectedOption.equalsIgnoreCase("base")) {
      Map<String, String> inputs = new HashMap<String, String>();
      inputs.put("alias", alias);
      inputs.put("crtFilePath", upFile.getPath());
      inputs.put("srcstorepass", password);
      inputs.put("keyFilePath", upFile.getPath());
      inputs.put("deststorepass", password);

      Map<String, Object> validatePk12 =  SystemManager.getSystem(serverIp).validatePK12File(upFile.getPath(), password);
      Boolean validPassword = (Boolean)validatePk12.get("validPassword");
      if (!validPassword) {
        String exception = (String)validatePk12.get("exception");
        throw new Exception(exception);
      }

      SystemManager.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
    }
    else if (selectedOption.equalsIgnoreCase("p12")) {
      Map<String, String> inputs = new HashMap<String, String>();
      inputs.put("srcStorePass", password);
      inputs.put("srcKs", upFile.getPath());
      Map<String, Object> validatePk12 =  SystemManager.getSystem(serverIp).validatePK12File(upFile.getPath(), password);
      Boolean validPassword = (Boolean)validatePk12.get("validPassword");
      if (!validPassword) {
        String exception = (String)validatePk12.get("exception");
        throw new Exception(exception);
      }
      SystemManager.getSystem(serverIp).addPFXorPC12ToJks(inputs);
    }
    else if (selectedOption.equalsIgnoreCase("jks")) {
      SystemManager.getSystem(serverIp).addJksOnCluster(upFile, password);
    }
    else {
      SystemManager.getSystem(serverIp).uploadCertToKeystoreOnCluster(upFile.getPath(), alias);
    }
  }

  private void addLogEvent(User user, Account account, HttpServletRequest request, File upFile) {
    UserEvent userEvent = new UserEvent();
    userEvent.setAccountId(account.getAccountId());
    userEvent.setUserId(user.getId());
    userEvent.setType("ADD_CERTIFICATES_LOG");
    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ADD_CERT_LOGGED", LocaleContextHolder.getLocale()));
    dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
    if (StringUtils.isNotBlank(upFile.getName()))
      dt.setNextPlaceHolder(upFile.getName());
    userEvent.setDescription(dt.getText());
    UserEventPersister.logEvent(userEvent);

  }
}
