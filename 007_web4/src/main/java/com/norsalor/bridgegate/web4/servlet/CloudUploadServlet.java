/*
 * Serves upload-plugin requests, over POST or GET, that upload a file to the cloud store, share it
 * by an emailed download link, or both. Each request is parsed into a map of parameters with
 * defaults. The caller is authenticated from encrypted headers, and the user is stored in the
 * session. The upload and share steps then read that user back from the session. A list in the
 * parameter map carries each uploaded path from handleUpload to sendLink, so an upload must run
 * before a share of the same request. The results are written as one JSON object whose keys are
 * prefixed by step.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.web4.cloud.SendLink;
import com.norsalor.bridgegate.web4.cloud.mvc.FileUploadCommand;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.cloud.svc.UploadRequest;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailWriter;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class CloudUploadServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  
  private static final String CRYPTKEY = "CHANGE_ME_CRYPT_KEY";
  
  /**
   * Triple-DES cipher built in init and used by verifyAndUpload to decrypt the plugin's user and
   * password headers.
   */
  private Crypt cryptPlug;
  
  /**
   * Lifts the request's file map into an Option, so the chain in processRequestParams can flatMap
   * over it.
   */
  private static final Function<MultipartHttpServletRequest, Option<Map>> uploadFiles = new Function<MultipartHttpServletRequest, Option<Map>>()
  {
    public Option<Map> apply(MultipartHttpServletRequest input)
    {
      return Option.of(input.getFileMap());
    }
  };
  /**
   * Keeps only the CommonsMultipartFile values of the file map and drops any other value type. The
   * result is a HashSet, so the order of the upload is not kept.
   */
  private static final Function<Map, Set<CommonsMultipartFile>> extractFiles = new Function<Map, Set<CommonsMultipartFile>>()
  {
    public Set<CommonsMultipartFile> apply(Map input)
    {
      Set<CommonsMultipartFile> values = new HashSet();
      for (Object item : input.values()) {
        if ((item instanceof CommonsMultipartFile)) {
          values.add((CommonsMultipartFile)item);
        }
      }
      return values;
    }
  };
  /**
   * Path components that validatePath rejects anywhere in a directory or file name.
   */
  private static final ImmutableSet<Path> badPaths = ImmutableSet.of(Paths.get(".", new String[0]), Paths.get("..", new String[0]));
  /**
   * Picks a single file from the extracted set, so each request uploads at most one file. With two
   * files the set's hash order decides which one is chosen, not the order in the form.
   */
  private final com.google.common.base.Function<Set<CommonsMultipartFile>, Option<CommonsMultipartFile>> headOption = new Function<Set<CommonsMultipartFile>, Option<CommonsMultipartFile>>()
  {
    public Option<CommonsMultipartFile> apply(Set<CommonsMultipartFile> input)
    {
      if (input.isEmpty()) {
        return None.of();
      }
      return Some.of(input.iterator().next());
    }
  };
  
  /**
   * Shared by all requests to this servlet instance. It holds the authenticated user in each
   * caller's session, where handleUpload and sendLink look it up.
   */
  private SessionManager sessionMgr   = new SessionManager();
  private ICloudService  cloudService = new CloudServiceImpl();
  
  /**
   * Parses multipart bodies. Its encoding is set in init, before any request arrives.
   */
  private CommonsMultipartResolver uploader = new CommonsMultipartResolver();
  
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    doProcess(req, resp);
  }
  
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    doProcess(req, resp);
  }
  
  /**
   * Branding attributes are placed on the request before the upload logic runs.
   */
  private void doProcess(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    setBrandingInfo(req);
    verifyAndUpload(req, resp);
  }
  
  public void init(ServletConfig config)
      throws ServletException
  {
    super.init(config);
    
    this.cryptPlug = new Crypt("DESede");
    
    // UTF-8 makes non-ASCII file names and form fields decode correctly instead of by the platform
    // default.
    this.uploader.setDefaultEncoding("utf-8");
  }
  
  /**
   * Copies the current branding colours and logo URL into request attributes. The JSON written by
   * verifyAndUpload does not include them.
   */
  private void setBrandingInfo(HttpServletRequest req)
  {
    Branding brand = this.cloudService.getBrandingInfo();
    req.setAttribute("brandHeaderLeftBGColor", brand
        .getHeaderLeftBGColor());
    req.setAttribute("brandHeaderLeftFontColor", brand
        .getHeaderLeftFontColor());
    req.setAttribute("brandHeaderTopBGColor", brand
        .getHeaderTopBGColor());
    req.setAttribute("brandHeaderTopFontColor", brand
        .getHeaderTopFontColor());
    req.setAttribute("brandLogo", brand.getImageURL());
  }
  
  /**
   * Parses parameters, authenticates plugin callers, runs the requested upload and/or share steps,
   * and writes the collected model as JSON. A request that is not authenticated runs neither step
   * and is answered with status 200. Its model is empty, or holds only an "error" when the
   * plugin's login failed.
   */
  private void verifyAndUpload(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    boolean userIsAuthed = false;
    
    Map<String, Object> model = new HashMap();
    // Stays 200 unless an upload or share step returns another code.
    int resultCode = HttpServletResponse.SC_OK;
    
    Map<String, Object> params = new HashMap();
    
    // The multipart wrapper is what handleUpload reads files and parameters from. The plain req is
    // still used for headers and the session.
    MultipartHttpServletRequest request = this.uploader.resolveMultipart(req);
    try
    {
      params = processRequestParams(request);
    }
    catch (Exception e)
    {
      Log.info(getClass(), e.getMessage());
      Log.debug(getClass(), e.getMessage(), e);
    }
    String actionArg = params.get("actionArg").toString();
    
    User user = (User)params.get("user");
    try
    {
      String userAgent = req.getHeader("User-Agent");
      // Only an exact "CloudUploadPlugin" User-Agent takes this path. Any other client leaves
      // userIsAuthed false.
      if ("CloudUploadPlugin".equals(userAgent))
      {
        // The upload plugin sends its credentials encrypted in request headers, with the key that it shares
        // (the setting CloudUploadPluginKey, by default CRYPTKEY)
        String cryptKey = StringUtils.defaultIfEmpty(BridgeGateController.getPropertyValue("CloudUploadPluginKey"), CRYPTKEY);
        String cloudUploadPluginUser = this.cryptPlug.decrypt(req.getHeader("CloudUploadPluginUser"), cryptKey);
        String cloudUploadPluginUserPassword = this.cryptPlug.decrypt(req.getHeader("CloudUploadPluginUserPassword"), cryptKey);
        
        IAuthService authService = new AuthServiceImpl();
        user = authService.authenticateUser(cloudUploadPluginUser, cloudUploadPluginUserPassword, null);
        // Both a valid login and cloud rights are needed. A failed login and a login without
        // rights each put a distinct error message into the model.
        if ((user != null) && (user.canUseCloud()))
        {
          userIsAuthed = true;
          // Storing the user here is what lets handleUpload and sendLink find it through
          // getFTPCloudUser later in the same request.
          this.sessionMgr.setFTPCloudUser(req, user);
          
          Log.debug(getClass(), "Recieved Cloud " + actionArg + " Request for user " + cloudUploadPluginUser + " user is authorized and has Cloud rights.");
        }
        else if (user == null)
        {
          String message = "Recieved Cloud " + actionArg + " Request for user " + cloudUploadPluginUser + " user could not be authenticated.";
          model.put("error", message);
          Log.warn(getClass(), message);
        }
        else if ((user != null) && (!user.canUseCloud()))
        {
          String message = "Recieved Cloud " + actionArg + " Request for user " + cloudUploadPluginUser + " user is authorized but does NOT have Cloud rights.";
          model.put("error", message);
          Log.warn(getClass(), message);
        }
      }
    }
    catch (Exception e)
    {
      // A decryption or authentication failure is only logged, and the request continues as not
      // authenticated.
      Log.info(getClass(), e.getMessage());
      Log.debug(getClass(), e.getMessage(), e);
    }
    if (userIsAuthed) {
      try
      {
        // Runs the upload for UPLOAD and for UPLOADANDSHARE.
        if (("UPLOADANDSHARE".equals(actionArg)) || ("UPLOAD".equals(actionArg))) {
          resultCode = processResults(model, handleUpload(request, resp, params), "UPLOAD");
        }
        // The && binds before the ||. UPLOADANDSHARE shares only when the upload step returned
        // 200, while SHARE runs the share step whatever resultCode holds.
        if ((resultCode == HttpServletResponse.SC_OK) && ("UPLOADANDSHARE".equals(actionArg)) || ("SHARE".equals(actionArg))) {
          resultCode = processResults(model, sendLink(request, resp, params), "SHARE");
        }
      }
      catch (Exception ex)
      {
        // A failure in either step still falls through to writing the response with the model and
        // resultCode gathered so far.
        ex.printStackTrace();
      }
    }
    resp.setContentType("application/json");
    resp.setStatus(resultCode);
    
    // Produces keys such as UPLOAD_ResultCode, UPLOAD_error or SHARE_LINK, alongside a top-level
    // "error" from authentication.
    new ObjectMapper().writeValue(resp.getWriter(), model);
  }
  
  /**
   * Merges one step's Response into the shared model under a prefix and returns that step's code.
   * For example, type "UPLOAD" with code 400 and model {error: "User is over quota"} adds
   * UPLOAD_ResultCode=400 and UPLOAD_error, then returns 400. If reading the Response fails, 200
   * is returned.
   */
  private int processResults(Map<String, Object> model, Response resultResponse, String type)
  {
    int resultCode = HttpServletResponse.SC_OK;
    try
    {
      resultCode = resultResponse.getResultCode();
      model.put(type + "_ResultCode", Integer.valueOf(resultCode));
      for (String key : resultResponse.getModel().keySet()) {
        model.put(type + "_" + key, resultResponse.getModel().get(key));
      }
    }
    catch (Exception e)
    {
      Log.info(getClass(), e.getMessage());
      Log.debug(getClass(), e.getMessage(), e);
    }
    return resultCode;
  }
  
  /**
   * Builds the parameter map used by every later step. Absent fields get defaults: ACTION becomes
   * UPLOADANDSHARE, yes/no flags become "N" and text fields become "". Later steps compare the
   * flags against "Y".
   */
  private Map<String, Object> processRequestParams(MultipartHttpServletRequest request)
  {
    Map<String, Object> params = new HashMap();
    try
    {
      // Starts empty. handleUpload appends each target path, and sendLink reads the list to decide
      // which files to share.
      params.put("uploadedFiles", new ArrayList());
      FileUploadCommand cmd = new FileUploadCommand();
      // The chain runs request, file map, files of type CommonsMultipartFile, then one file. The
      // command's file is null when the chain yields nothing.
      cmd.setFile(Option.of(request).flatMap(uploadFiles).map(extractFiles).flatMap(this.headOption).orNull());
      params.put("FileUploadCommand", cmd);
      // Cleaned so that stray CR/LF or spaces do not break the exact equals checks in
      // verifyAndUpload.
      params.put("actionArg", trimActionArg(Option.of(request.getParameter("ACTION")).getOrElse("UPLOADANDSHARE")));
      params.put("overwriteArg", Option.of(request.getParameter("overwrite")).getOrElse("N"));
      params.put("accountArg", Option.of(request.getParameter("account")).getOrElse(""));
      params.put("emailArg", Option.of(request.getParameter("email")).getOrElse(""));
      params.put("linkPasswordArg", Option.of(request.getParameter("linkPassword")).getOrElse(""));
      params.put("messageArg", Option.of(request.getParameter("message")).getOrElse(""));
      params.put("deleteFileOnDownloadArg", Option.of(request.getParameter("deleteFileOnDownload")).getOrElse("N"));
      
      params.put("deleteLinkOnDownloadArg", Option.of(request.getParameter("deleteLinkOnDownload")).getOrElse("N"));
      
      params.put("fullFilePathArg", Option.of(request.getParameter("fullFilePath")).getOrElse(""));
      params.put("addpasswordArg", Option.of(request.getParameter("addpassword")).getOrElse("N"));
      params.put("filePathArg", Option.of(request.getParameter("FILE_PATH")).getOrElse(""));
      params.put("fileNameArg", Option.of(request.getParameter("FILE_NAME")).getOrElse(""));
    }
    catch (Exception e)
    {
      Log.info(getClass(), e.getMessage());
      Log.debug(getClass(), e.getMessage(), e);
    }
    return params;
  }
  
  /**
   * Nested Options check, in order, the directory, the session user, the quota and the file. Each
   * stage that fails supplies its own error: 400 for an invalid directory, 401 for no session
   * user, 400 for over quota or no file. Any other exception during the save gives 500.
   */
  private Response handleUpload(final MultipartHttpServletRequest request, HttpServletResponse response, final Map<String, Object> params)
      throws Exception
  {
    final FileUploadCommand cmd = (FileUploadCommand)params.get("FileUploadCommand");
    // The overwrite flag is matched case-insensitively, so "y" also counts. sendLink's "Y" checks
    // are case-sensitive.
    final boolean overwrite = ("Y".equalsIgnoreCase(params.get("overwriteArg").toString()));
    
    // An absent directory parameter becomes the empty path. That path is not absolute and has no
    // "." or ".." component, so it passes validatePath.
    Response result = Option.of(request.getParameter("directory")).orElse(Option.of("")).map(toPath).filter(validatePath).some(new Function<Path, Response>()
    {
      public Response apply(final Path directory)
      {
        return Option.of(CloudUploadServlet.this.sessionMgr.getFTPCloudUser(request)).some(new Function<User, Response>()
        {
          public Response apply(final User user)
          {
            Map<String, Double> quota = CloudUploadServlet.this.cloudService.getFTPQuotaUsed(user);
            // Upload is refused when quota data is missing, has no percentUsed, or percentUsed is
            // not below 100. For example, 99.5 passes while 100.0 and NaN are refused.
            if ((quota == null) || (!quota.containsKey("percentUsed")) 
                    || (!(quota.get("percentUsed").doubleValue() < 100.0D))) {
                        return CloudUploadServlet.this.cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "User is over quota").apply();
            }
            return Option.of(cmd.getFile()).some(new Function<CommonsMultipartFile, Response>()
            {
              public Response apply(CommonsMultipartFile file)
              {
                try
                {
                  String fileName = file.getOriginalFilename();
                  // A null original name becomes the empty path, which is then validated like any
                  // other name.
                  Path namePath = Paths.get(fileName == null ? "" : fileName, new String[0]);
                  if (!CloudUploadServlet.validatePath(namePath)) {
                    return CloudUploadServlet.this.cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "An invalid file name was specified").apply();
                  }
                  // The file name is resolved under the user's upload path for the chosen
                  // directory.
                  Path relativeTarget = CloudUploadServlet.this.cloudService.getUploadPath(user, directory).resolve(namePath);
                  
                  // The target is recorded in uploadedFiles before saveFile runs, so sendLink sees
                  // it even when the save itself returns an error.
                  System.out.println("Loading to " + relativeTarget);
                  ((List)params.get("uploadedFiles")).add(relativeTarget);
                  
                  // The first component of the relative target is taken as the account name. For
                  // example, acme/docs/a.txt gives acme.
                  String accountName = relativeTarget.getName(0).toString();
                  UploadRequest uploadRequest = new UploadRequest(user, accountName, request
                          .getRemoteAddr(), file, relativeTarget, overwrite);
                  
                  return CloudUploadServlet.this.cloudService.saveFile(uploadRequest);
                }
                catch (Exception e)
                {
                  Log.info(getClass(), "Could not copy file: " + e.getMessage());
                  Log.debug(getClass(), e);
                  return CloudUploadServlet.this.cloudService.errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage()).apply();
                }
              }
            }).none(CloudUploadServlet.this.cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "No file specified to upload"));
          }
        }).none(CloudUploadServlet.this.cloudService.errorCondition(HttpServletResponse.SC_UNAUTHORIZED, "User not logged in"));
      }
    }).none(this.cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "An invalid directory was specified"));
    
    return result;
  }
  
  /**
   * Adapts the static validatePath method to a Predicate, so it can be used in Option.filter.
   */
  private static final Predicate<Path> validatePath = new Predicate<Path>()
  {
    public boolean apply(@Nullable Path input)
    {
      return CloudUploadServlet.validatePath(input);
    }
  };
  /**
   * Converts a single string to a Path without splitting it further.
   */
  private static final Function<String, Path> toPath = new Function<String, Path>()
  {
    public Path apply(String input)
    {
      return Paths.get(input, new String[0]);
    }
  };
  
  /**
   * Accepts only relative paths. A path is rejected when it starts with "/" or "\" or when any
   * component is "." or "..". For example, docs/a.txt passes, docs/../a.txt fails on its ".."
   * component, and \share fails on its leading backslash.
   */
  private static boolean validatePath(Path path)
  {
    boolean valid = (!path.isAbsolute()) && (!path.toString().startsWith("/")) && (!path.toString().startsWith("\\"));
    for (Path folder : path) {
      if (badPaths.contains(folder))
      {
        valid = false;
        break;
      }
    }
    return valid;
  }
  
  /**
   * Builds a share link from the request parameters and picks the target file or files. It checks
   * the link fields, saves the link record or records, and emails the URL. Problems with the link
   * fields are returned as 500 with a localized message.
   */
  public Response sendLink(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params)
      throws Exception
  {
    Map<String, Object> model = new HashMap();
    
    // Relies on verifyAndUpload having stored the authenticated user in the session.
    User _sessionUser = this.sessionMgr.getFTPCloudUser(request);
    String remoteAddr = request.getRemoteAddr();
    
    Branding branding = this.cloudService.getBrandingInfo();
    SendLink sendLink = new SendLink();
    sendLink.setEmail(params.get("emailArg").toString());
    if ("Y".equals(params.get("addpasswordArg").toString())) {
      sendLink.setAddpassword(true);
    }
    if (sendLink.isAddpassword()) {
      sendLink.setPassword(params.get("linkPasswordArg").toString());
    }
    // The random key with its dashes removed is both the stored link token and the ?link= value.
    // For example, key ab-cd gives token abcd and the URL <brand URL>/clouddrive?link=abcd.
    String key = this.cloudService.getRandomKey(null);
    String link = key.replaceAll("-", "");
    sendLink.setLink(link);
    sendLink.setUrl(branding.getURL() + "/" + "clouddrive" + "?link=" + link);
    sendLink.setMessage(params.get("messageArg").toString());
    // Deleting the file on download also sets deleting the link, even when deleteLinkOnDownload
    // was not given.
    if ("Y".equals(params.get("deleteFileOnDownloadArg").toString()))
    {
      sendLink.setDeleteFileOnDownload(true);
      sendLink.setDeleteLinkOnDownload(true);
    }
    if ("Y".equals(params.get("deleteLinkOnDownloadArg").toString())) {
      sendLink.setDeleteLinkOnDownload(true);
    }
    Response result = null;
    String actionArg = params.get("actionArg").toString();
    // A plain SHARE names an existing file through FILE_NAME and directory. These are validated
    // and resolved the same way as an upload target, and any exception in this block returns 500
    // "Error Sharing Link".
    if ("SHARE".equals(actionArg)) {
      try
      {
        String fileName = params.get("fileNameArg").toString();
        Path directory = Option.of(request.getParameter("directory")).orElse(Option.of("")).map(toPath).filter(validatePath).get();
        
        Path namePath = Option.of(fileName).map(toPath).filter(validatePath).get();
        
        Path filePath = this.cloudService.getUploadPath(_sessionUser, directory).resolve(namePath);
        
        sendLink.setFileName(filePath.getFileName().toString());
        sendLink.setFilePath(filePath.getParent().toString());
      }
      catch (Exception ex)
      {
        return errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error Sharing Link").apply();
      }
    } else if ((params.get("uploadedFiles") != null) && (((List)params.get("uploadedFiles")).size() == 1))
    {
      Path filePath = (Path)((List)params.get("uploadedFiles")).get(0);
      sendLink.setFileName(filePath.getFileName().toString());
      sendLink.setFilePath(filePath.getParent().toString());
    }
    // Validation happens before any link is saved or email sent.
    String error = validateSendLink(sendLink);
    if (!Strings.isNullOrEmpty(error))
    {
      model.put("error", error);
      result = new Response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, model);
    }
    else
    {
      try
      {
        // Several uploads share one SendLink and one token. The file name and path are overwritten
        // before each save, so every file gets its own record under the same link.
        if ((params.get("uploadedFiles") != null) && (((List)params.get("uploadedFiles")).size() > 1))
        {
          try
          {
            for (Path aPath : (List<Path>)(List)params.get("uploadedFiles")) {
              if ((aPath != null) && (aPath.getFileName() != null))
              {
                String path = aPath.getParent().toString();
                String filename = aPath.getFileName().toString();
                if ((filename != null) && (path != null))
                {
                  sendLink.setFileName(filename);
                  sendLink.setFilePath(path);
                  this.cloudService.saveSharedLinkInfo(sendLink, _sessionUser, remoteAddr);
                }
              }
            }
          }
          catch (Exception ex)
          {
            // Only a debug log is written here, so the email below is still sent after a failed
            // save.
            Log.debug(getClass(), " Exception handling CLOUD_MULTISHARE_LINK : ", ex);
          }
        }
        else {
          this.cloudService.saveSharedLinkInfo(sendLink, _sessionUser, remoteAddr);
        }
        // The body is the user's message, a blank line, then the link URL. The sender is the
        // branding's share-from address.
        sendEmail("Secure File Download Link", 
          sendLink.getMessage() + "\n\n" + 
          sendLink.getUrl(), 
          sendLink.getEmail(), 
          branding.getShareFromEmail());
        
        model.put("LINK", sendLink);
        model.put("status", "success");
        result = new Response(HttpServletResponse.SC_OK, model);
      }
      catch (Exception e)
      {
        result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error Sharing Link").apply();
      }
    }
    return result;
  }
  
  /**
   * Builds an error Response only when apply is called. Its model holds just the "error" text.
   */
  private Function0<Response> errorCondition(final int statusCode, final String errorString)
  {
    return new Function0<Response>()
    {
      public Response apply()
      {
        Map<String, Object> model = new HashMap();
        model.put("error", errorString);
        return new Response(statusCode, model);
      }
    };
  }
  
  /**
   * Returns the first failing check in the order email, then password (only when one is required),
   * then message. It returns null when all pass. Messages are localized to the current request's
   * locale.
   */
  private String validateSendLink(SendLink sendLink)
  {
    if (StringUtils.isBlank(sendLink.getEmail())) {
      return LocalizedText.getLocalizedString("ERR_CLOUD_SEND_LINK_NO_EMAIL", LocaleContextHolder.getLocale());
    }
    if ((sendLink.isAddpassword()) && (StringUtils.isBlank(sendLink.getPassword()))) {
      return LocalizedText.getLocalizedString("ERR_CLOUD_SEND_LINK_PASSWORD_PROTECTED_NO_PASSWORD", LocaleContextHolder.getLocale());
    }
    if (StringUtils.isBlank(sendLink.getMessage())) {
      return LocalizedText.getLocalizedString("ERR_CLOUD_SEND_LINK_NO_MESSAGE", LocaleContextHolder.getLocale());
    }
    return null;
  }
  
  /**
   * Sends through the configured SMTP server. Authentication is turned on only when both admin
   * username and password are non-empty, and SSL and TLS are set only when their flags are true.
   */
  private void sendEmail(String subject, String body, String to, String from)
  {
    Email emailModel = new Email();
    EmailClient emailClient = new EmailClient();
    EmailWriter emailOut = emailClient.getWriter();
    
    emailModel.setMailServer(BridgeGateController.getInstance().getSMTPServer());
    if ((BridgeGateController.sysAdminUsername != null) && (BridgeGateController.sysAdminPassword != null) && (BridgeGateController.sysAdminPassword.length() > 0) && (BridgeGateController.sysAdminUsername.length() > 0))
    {
      emailModel.setUsername(BridgeGateController.sysAdminUsername);
      emailModel.setPassword(BridgeGateController.sysAdminPassword);
      emailModel.setAuthRequired(true);
    }
    else
    {
      emailModel.setAuthRequired(false);
    }
    if (BridgeGateController.sysAdminSSL) {
      emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
    }
    if (BridgeGateController.sysAdminTLS) {
      emailModel.setUseTls(BridgeGateController.sysAdminTLS);
    }
    emailModel.setMailTo(to);
    emailModel.setMailFrom(from);
    emailModel.setSubject(subject);
    emailModel.setBody(body);
    
    emailOut.sendEmail(emailModel);
  }
  
  /**
   * Removes every CR and LF anywhere in the value, then trims the ends. For example, "SHARE\r\n "
   * becomes "SHARE". If that fails, the argument is returned unchanged.
   */
  private String trimActionArg(String arg)
  {
    String returnArg = arg;
    try
    {
      returnArg = returnArg.replaceAll("\n", "").replaceAll("\r", "").trim();
    }
    catch (Exception ex)
    {
      Log.info(getClass(), ex.getMessage());
      Log.debug(getClass(), ex.getMessage(), ex);
    }
    return returnArg;
  }
}
