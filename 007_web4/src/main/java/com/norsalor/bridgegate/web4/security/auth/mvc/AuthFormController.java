/*
 * Serves the login page and the flows around it: plain and SAML sign-in, forgot-password email
 * links, password changes and license zip upload. formBackingObject builds a User command from the
 * request before referenceData fills the page model; it may set a "formView" request attribute
 * that getFormView reads to swap the login page for the forgot-password page. Handlers share state
 * through the SessionManager (session user, accounts, locale, SAML groups), the Msger message
 * collector and static flags on the server controller. A forgot-password link is made by
 * getForgotPasswordLink and checked by validateForgotPasswordLink, and both sign "id~millis"
 * through signForgotPasswordParams. referenceData stores the validated link user in the session
 * under "command", and forgotPassword later reads that entry and removes it.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.Response;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.email.Email;
import com.norsalor.util.FileUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class AuthFormController extends ExtAbstractMultiFormController {


	/**
	 * Looks up auth services by id, authenticates name/password pairs and builds the SAML redirect
	 * map.
	 */
	private IAuthService authService;

    private IServerService serverService;

	private ListBoxInputUtil lbInputUtil; 

	private IGroupService groupService;

	/**
	 * Owns the logged-in user, account refs, account option, session locale, SAML groups and the
	 * per-session flag that marks the license warning as shown.
	 */
	private SessionManager sessionMgr;

	/**
	 * View names, all set through setters, that the handlers return depending on the outcome.
	 */
	private String accountView;

	private String loginView;

    private String samlLoginView;

	private String resetPasswordView;

	private String forgotPasswordView;

	/**
	 * Collects ERR and WARN messages for the page; licenseUpload reads its problems list to decide
	 * whether to delete the uploaded zip.
	 */
	private Msger msger;


	/**
	 * First part of the HMAC key in signForgotPasswordParams; changing it makes every outstanding
	 * forgot-password link fail its signature check.
	 */
	private static final String CRYPTKEY = "CHANGE_ME_CRYPT_KEY";
	private Crypt cryptPlug = new Crypt("DESede");

	private String licenseUploadZipView;

	private String filePath = "";

	/**
	 * Both names must be entries in an uploaded license zip, and they are also the file names
	 * backed up and overwritten under conf on the target server.
	 */
	public static final String LIC_CONF_FILE = "BGLic.xml";
	public static final String LIC_KEYSTORE_FILE = "lic.keystore";

	public static final String BRIDGEGATE_CONF_PATH = "/bridgegate"+ File.separator +"conf"+ File.separator ;
	public static final String BRIDGEGATE_BIN_PATH = "/bridgegate"+ File.separator +"bin"+ File.separator ;
	/**
	 * Relative destination for the backup copies made in licenseUpload before the new license
	 * files are written.
	 */
	public static final String BRIDGEGATE_BACKUP_PATH = "conf"+ File.separator +"licbkup"+ File.separator ;
	
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return this.lbInputUtil; 
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil; 
	}
	
	public void setAuthService(IAuthService authService) {
		this.authService = authService; 
	}
	public void setSessionMgr(SessionManager sessionMgr){
		this.sessionMgr = sessionMgr;
	}

	public IGroupService getGroupService() {
		return this.groupService;
	}
        
	public void setGroupService(IGroupService groupService) {
	    this.groupService = groupService;
	}
	
	public String getAccountView() {
		return accountView;
	}
	
	public void setAccountView(String accountView) {
		this.accountView = accountView;
	}

	public String getLoginView() {
		return loginView;
	}

	public void setLoginView(String loginView) {
		this.loginView = loginView;
	}

	public String getForgotPasswordView() {
		return forgotPasswordView;
	}

	public void setForgotPasswordView(String forgotPasswordView) {
		this.forgotPasswordView = forgotPasswordView;
	}

	public String getResetPasswordView() {
		return resetPasswordView;
	}

	public void setResetPasswordView(String resetPasswordView) {
		this.resetPasswordView = resetPasswordView;
	}

	/**
	 * Expects a locale string such as Locale.toString output from the clientlanguage cookie and
	 * takes characters 3 to 4, so "en_US" gives "US"; a string shorter than five characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getCountry(String localeString)
	{
		String country = localeString.substring(3,5);
		return country;
	}//eof::getCountry method

	/**
	 * Takes the first two characters, so "en_US" gives "en"; a string shorter than two characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public String getLanguage(String localeString)
	{
		String language = localeString.substring(0,2);
		return language;
	}//eof::getLanguage method

	public String getLicenseUploadZipView() {
		return licenseUploadZipView;
	}
	public void setLicenseUploadZipView(String licenseUploadZipView) {
		this.licenseUploadZipView = licenseUploadZipView;
	} //eof::setLicenseUploadZipView method

	public IServerService getServerService() {
		return serverService;
	}

	public void setServerService(IServerService serverService) {
		this.serverService = serverService;
	}

	/*
	 * Builds the login command, picking up a SAML response, a selected
	 * auth service or a forgot password link from the request.
	 */
    @Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception 
	{
		// Seeds the user name from the session USER_NAME that loginSetLocale stores, so the typed
		// name survives a language switch.
		User command = new User(); // create a new user			
		command.setUserName((String) request.getSession(true).getAttribute("USER_NAME"));
		// BGSAMlUtil.parseResponse turns the posted response into a key/value map. "auth_cloud" is
		// copied to a request attribute, which loginSubmission reads in the same request to choose
		// the cloud views.
		if(null != request.getParameter("SAMLResponse")) {
			Log.debug(AuthFormController.class, "Request contains SAMLResponse, so processing SAML Login");
				String samlResponse =  request.getParameter("SAMLResponse");
				Map<String,String> paramsMap = BGSAMlUtil.parseResponse(samlResponse) ;
			if(paramsMap.containsKey("auth_cloud")) {
				request.setAttribute("auth_cloud", paramsMap.get("auth_cloud"));
			}
			// With a nameID the command becomes a SAML login that still carries the response, so
			// loginSubmission takes its response branch instead of redirecting to the identity
			// provider again.
			if(paramsMap.containsKey("nameID")) {
				Log.debug(AuthFormController.class, "SAMLResponse contains nameID: "+paramsMap.get("nameID"));
				command.setUserName(paramsMap.get("nameID"));
				command.setSamlResponse(samlResponse);
				command.setAuthType("SAML");
			}//eof::if 
		}//eof::if null != request.getParameter("SAMLResponse")
		// An explicitly chosen service overrides the auth type; the lookup result is dereferenced
		// directly, so an unknown id ends here with an exception.
		if(null != request.getParameter("selectedId")) {
            AuthService selectedType = authService.getAuthService(request.getParameter("selectedId"), LocaleContextHolder.getLocale());
			command.setAuthType(selectedType.getType());
		}
		// A link in the parameter or attribute is validated. A user with an id switches the view
		// to the forgot-password page, and any validation failure becomes a MSG_PROBLEM session
		// message while the plain login command is kept.
		if (request.getParameter("_fp") != null || request.getAttribute("_fp") != null) 
		{
			try
			{
				command = validateForgotPasswordLink(request, command);
				if (command.getId() != null) 
				{
					request.setAttribute("formView", this.getForgotPasswordView());
				}
				else
				{
					request.getSession(true).setAttribute("MSG_PROBLEM", 
							LocalizedText.getLocalizedString("ERR_FORGOT_PWD_USR_ID_NOT_FOUND", LocaleContextHolder.getLocale())
							);						
				}
			}
			catch (UserInputValidationException uiex) 
			{
				request.getSession(true).setAttribute("MSG_PROBLEM", uiex.getMessage());				
			}
		}	
		WebUtil.checkForLatestServicePack(request, sessionMgr);
		return command;
	}//eof::formBackingObject method

	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
			throws Exception
	{
		// Renders whichever view getFormView picks for this request.
		return showForm(request, errors, getFormView(request));
	}//eof::showForm method

	//the form view of this request: the forgot password page for a valid forgot password link, else the form view
	private String getFormView(HttpServletRequest request)
	{
		// The "formView" attribute is set only by formBackingObject when a forgot-password link
		// validated, so every other request falls back to the configured form view.
		return request.getAttribute("formView") != null ? (String) request.getAttribute("formView") : this.getFormView();
	}//eof::getFormView method


	/**
	 * Decodes the hex link into "id~millis~signature" and returns a password-blanked copy of the
	 * stored user. Every rejection throws UserInputValidationException, in this order: missing
	 * parts, inactive server, unknown user, id mismatch, bad signature, link older than 24 hours,
	 * cloud not allowed.
	 */
	private User validateForgotPasswordLink(HttpServletRequest request, User form) throws UserInputValidationException, CommandExecutionException
	{
		String userID = null;
		String rgstDT = null;
		String signature = null;
		String passwordLink = request.getParameter("_fp");
		if (passwordLink == null || passwordLink.isEmpty())
		{
			passwordLink = (String)request.getAttribute("_fp");
		}
		if (passwordLink != null && ! passwordLink.isEmpty())
		{
			try 
			{
				// Decoding errors, and a decoded text with fewer than two "~" parts, are caught
				// here and only logged. For example, "42" alone sets userID but leaves rgstDT
				// null, which leads to the missing-parameters error below.
				byte[] bytes = Hex.decodeHex(passwordLink.toCharArray());
				String[] splits = new String(bytes).split("~");
				userID = splits[0];
				rgstDT = splits[1];
				signature = splits.length > 2 ? splits[2] : null;
			} 
			catch (Exception e) 
			{
				Log.error(this.getClass(), "validateForgotPasswordLink() error: "+e.getMessage());	
			}
		}//eof::if passwordLink
		
		if (userID != null && rgstDT != null && signature != null) 
		{			
			// A non-numeric timestamp falls back to 1 ms after the epoch, which the 24-hour check
			// always rejects. The signature check still runs first, though.
			long requestDateMilli = 1;
			try
			{
				requestDateMilli = Long.parseLong (rgstDT);
			}
			catch (NumberFormatException nfe)
			{
				requestDateMilli = 1;
			}

			// An inactive server rejects the link before any user lookup.
			if(!BridgeGateController.isServerActive()) 
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID", LocaleContextHolder.getLocale())
						);
			}
			User forgotPasswordUser = null;
			try
			{
                // Lookup errors are swallowed and end in the same not-found message as a null
                // result.
                forgotPasswordUser = AdminPersister.getInstance().getUser(userID);
			}
			catch (Exception e)
			{
				//do nothing
			}
			if (forgotPasswordUser == null)
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_FORGOT_PWD_USR_NOT_FOUND", LocaleContextHolder.getLocale())
						);
			}
			if (!userID.equals(forgotPasswordUser.getId())) 
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_FORGOT_PWD_USR_ID_MISMATCH", LocaleContextHolder.getLocale())
						);
			}
			boolean validSignature = false;
			try
			{
				// Recomputes the HMAC over the same "id~millis" text using the user's current
				// stored password, so once the password changes an older link no longer matches.
				// MessageDigest.isEqual compares the whole byte arrays rather than stopping at the
				// first difference.
				String expected = signForgotPasswordParams(userID + "~" + rgstDT, forgotPasswordUser);
				validSignature = MessageDigest.isEqual(expected.getBytes("UTF-8"), signature.getBytes("UTF-8"));
			}
			catch (Exception e)
			{
				Log.error(this.getClass(), "validateForgotPasswordLink() error: "+e.getMessage());
			}
			// A bad signature reuses the expired-link message, so the page does not tell a forged
			// link from an old one.
			if (!validSignature)
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_FORGOT_PWD_LINK_EXPIRED", LocaleContextHolder.getLocale())
						);
			}
			//check if the password link is older than 24 hours ago
			if (new DateTime().minusHours(24).isAfter(requestDateMilli))
			{
                throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_FORGOT_PWD_LINK_EXPIRED", LocaleContextHolder.getLocale())
						);
			}
			// Returns a copy with both password fields emptied, so the form never shows the stored
			// value.
			form = forgotPasswordUser.copy();
			form.setPassword("");
			form.setCpassword("");
			if (WebUtil.isBGCloud(request) && !forgotPasswordUser.canUseCloud())
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", LocaleContextHolder.getLocale())
						);							
			}			
			return form;
		}//eof::if userID != null && rgstDT != null 
		else
		{
			// Reached when any of id, timestamp or signature is missing after decoding.
			throw new UserInputValidationException(
					LocalizedText.getLocalizedString("ERR_FORGOT_PWD_PARAMS_MISSING", LocaleContextHolder.getLocale())
					);				
		}
	}//eof::validateForgotPasswordLink


	/**
	 * Method preps UI and maintains global flags. This will be called before each
	 * operation on form to maintain global settings.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors) 
	throws CommandExecutionException, IOException  
	{		
		// The clientlanguage cookie holds Locale.toString written by loginSubmission or
		// loginSetLocale. Its value is split back into language and country through getLanguage
		// and getCountry.
		Cookie cookie = org.springframework.web.util.WebUtils.getCookie(request, "clientlanguage");
		// showupload is reset on every render and set back to true below only while the server
		// license is inactive, so the upload form appears only in that state.
		request.getSession(true).setAttribute("showupload", false);
		Locale locale;
		if(cookie!=null){
			String localeString = cookie.getValue();
			 locale = new Locale(getLanguage(localeString),getCountry(localeString));	
			LocaleContextHolder.setLocale(locale);
			request.getSession(true).setAttribute("LOCALE", locale);
		} else {
		   locale = Locale.getDefault();
		}
		// Session LOCALE and the thread-bound LocaleContextHolder are set on both branches, so the
		// rest of the request resolves messages in the cookie locale or the JVM default.
		request.getSession(true).setAttribute("LOCALE", locale);
		LocaleContextHolder.setLocale(locale);
		Map model = new HashMap();
		model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));
		if(!BridgeGateController.isServerActive()) {
			Log.error(this.getClass(), "Failed. BG License is invalid or has expired");
			request.getSession(true).setAttribute("showupload", true);
			request.getSession(true).setAttribute("MSG_PROBLEM", 
					LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID", LocaleContextHolder.getLocale())
					);
		}
		// A non-empty cluster bind warning is shown as an error on every render while it stays
		// set.
		if(BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() >0 ) { 
			msger.ERR(TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550), BridgeGateController.getClusterBindErrorWarning()); 
		}
		//get the system warning messages
		if (BridgeGateController.getInstance().isShowPortalErrors() && !WebUtil.isBGCloud(request)) {
			for(String warning : SystemManager.getSystemWarnings()) {
				String println = warning;
				if (warning != null && warning.startsWith("The BridgeGate Server license will expire in")) {
                    if (sessionMgr.getPrintedLicenseWarning(request)) {
						println = null;
					} else {
                        sessionMgr.setPrintedLicenseWarning(request, true);
					}
				}
				msger.WARN(TextUtil.formatStrForTD(warning, 550), println); 
			}//eof::for
		}

		// Keeps the validated link user in the session so forgotPassword takes id, name and email
		// from it rather than from the posted form.
		if (request.getParameter("_fp") != null || request.getAttribute("_fp") != null) {
            request.getSession().setAttribute("command", (User) object);
			model.put("command", (User) object);
		}

		//Determine if the REMEMBER BG instance is set
		BridgeGateController.getInstance();
		// The remember-password, internal-auth and cloud-auth static flags are mirrored into the
		// model as plain booleans for the page.
		if (BridgeGateController.rememberPassword) {
			model.put("REMEMBER_PASSWORD", true);
		} else {
			model.put("REMEMBER_PASSWORD", false);
		} //eof::else

		BridgeGateController.getInstance();
		if (BridgeGateController.isBridgegateAuthService) {
			model.put("BRIDGEGATE_AUTH_FLAG", true);
		} else {
			model.put("BRIDGEGATE_AUTH_FLAG", false);
		} //eof::else

		BridgeGateController.getInstance();
		if (BridgeGateController.isCloudAuthService) {
			model.put("CLOUD_AUTH_FLAG", true);
		} else {
			model.put("CLOUD_AUTH_FLAG", false);
		} //eof::else

		List <AuthService> services = AdminPersister.getInstance().getAuthServices();
		// LDAP services are never offered on the login page.
		List<AuthService> authTypes = services.stream().filter(s -> !s.getType().equalsIgnoreCase("LDAP")).collect(Collectors.toList());
		model.put("authTypes", authTypes);

		//set default auth service as selected
		String defaultAuthService =  BridgeGateController.getDefaultAuthService();
		if(StringUtils.isNotBlank(defaultAuthService)) {
			List<AuthService> authTypesSorted = authTypes.stream().filter(s->!s.getName().equalsIgnoreCase(defaultAuthService)).collect(Collectors.toList());
			Optional<AuthService> matchingObject = services.stream().
					filter(s -> s.getName().equalsIgnoreCase(defaultAuthService)).
					findFirst();
			AuthService selectedType =  matchingObject.orElse(null);
			if(null != selectedType) {
				authTypesSorted.add(0,selectedType);
				model.put("authTypes", authTypesSorted);
			}//eof::if
		}//eof::if 

        model.putAll(serverService.getServerStats(LocaleContextHolder.getLocale()));
		// Serialises id/name/type copies for page script. A copy whose constructor throws becomes
		// a null element, which is written as null in the JSON array.
		ObjectMapper mapper = new ObjectMapper();
		List<AuthService> authTypesClone  = new ArrayList<>();
		authTypesClone =  authTypes.stream().map(s->{
			AuthService t =null;
			try {
				t = new AuthService(s.getId(),s.getName(),s.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return  t; }).collect(Collectors.toList());
		model.put("authTypesStr", mapper.writeValueAsString(authTypesClone));
		User usr = ((User)object);
		// A selected id on the command refreshes its auth type, and the command is put back in the
		// model so the page reflects the choice.
		if(null != usr.getSelectedId()) {
            AuthService selectedType = authService.getAuthService(String.valueOf(usr.getSelectedId()), LocaleContextHolder.getLocale());
			((User)object).setAuthType(selectedType.getType());
			model.put ("command", (User) object);
		}//eof::if SelectedId
		return model;
	}//eof::referenceData


	/**
	 * Only for a SAML-type service: testAuthService returns a map whose "URL" entry is the
	 * identity provider address. The method sets a 302 Location header and returns a "redirect:"
	 * view name. Any other case, including no selected id, returns null.
	 */
	public String doSAMLAuthentication(HttpServletRequest request, HttpServletResponse httpServletResponse,  User form) throws
			CommandExecutionException {
		Map model = new HashMap();
		AuthService command = new AuthService();
		if(null != form.getSelectedId()) {
            command = authService.getAuthService(form.getSelectedId()+"", LocaleContextHolder.getLocale());
			if(command.getType().equalsIgnoreCase("SAML")) {
                model = authService.testAuthService(command, LocaleContextHolder.getLocale());
				httpServletResponse.setHeader("Location", (String)model.get("URL"));
				httpServletResponse.setStatus(HttpServletResponse.SC_FOUND);
				return "redirect:"+ (String)model.get("URL");
			}//eof::if SAML type
		}//eof::if

		return null;
	}//eof::doSAMLAuthentication

	/**This method reset the pasword
	 * 
	 * @param request
	 * @param response
	 * @param form User reqd fields are id and userName
	 * @param errors 
	 * @return ModelAndView
	 * @throws LoginException
	 * @throws CommandExecutionException
	 */
	public ModelAndView forgotPassword(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) 
	throws LoginException, CommandExecutionException 
	{
		User _user = new User();
		Map model = new HashMap();
		// Uses the link user that referenceData stored and removes it, so a second post of the
		// same form without a fresh link no longer carries that id.
		if (request.getSession().getAttribute("command") != null) 
		{
            _user = (User)request.getSession().getAttribute("command");
			form.setId(_user.getId());
			form.setUserName(_user.getUserName());
			form.setEmail(_user.getEmail());
            request.getSession().removeAttribute("command");
		}
        User _sessionUser = (User) sessionMgr.getUser(request);
		User forgotPasswordUser = null;
		try
		{	
			if(!BridgeGateController.isServerActive()) 
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID", LocaleContextHolder.getLocale())
						);
			}

			// The typed password fields are read here, before the form is replaced with the stored
			// user's copy below, so only these two values come from the request.
			String formUserName = form.getUserName();
			String formUserEmail = form.getEmail();
			String password = form.getPassword();
			String cPassword = form.getCpassword();

			forgotPasswordUser = null;
			try
			{
                // Tries the value as a user name first and then the email field; lookup errors
                // count as not found.
                forgotPasswordUser = AdminPersister.getInstance().getUserWithoutPassword(formUserName);
				if (forgotPasswordUser == null)
				{
					//try to find it by using Email address
                    forgotPasswordUser = AdminPersister.getInstance().getUserWithoutPassword(formUserEmail);
				}
			}
			catch (Exception e)
			{
				//do nothing
			}
			if (forgotPasswordUser == null)
			{
				errors.reject(null, "Unable to reset password, contact your BridgeGate administrator.");					
				return new ModelAndView(getFormView(request), model);
			}
			form = forgotPasswordUser.copy();
			String existingUserPassword = forgotPasswordUser.getPassword();
			// The new password must equal its confirmation; a mismatch re-renders the
			// forgot-password view with only the error model.
			if(! password.equals(cPassword))
			{
				errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
				model = new HashMap();
				model.putAll(errors.getModel());	
				return new ModelAndView(forgotPasswordView, model);					
			}
			else
			{
				form.setPassword(password);
				form.setCpassword(cPassword);
				form.setPwdChangeDate(new Date());
				// Setting a login date clears the first-login reset condition that loginSubmission
				// tests (reset flag set and login date null), so the next login is not forced into
				// another reset.
				if (forgotPasswordUser.isResetOnLogin() && forgotPasswordUser.getLoginDate() == null)
				{
					//adjust the login date if flag set and date is null
					form.setLoginDate(new Date());
				}
				try 
				{
                    // Storage failures are rethrown as validation errors so the form shows them.
                    // Reset-event failures are ignored, and the session user is refreshed with the
                    // current account refs and option.
                    _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
					try
					{
                        groupService.handleResetPasswordEvent(
								sessionMgr, 
								this.getClass()+".forgotPassword()",
								_user, 
								request
								);
					}
					catch (Exception e)
					{
						//do nothing
					}
                    sessionMgr.setUserSession(request, _user, sessionMgr.getAccountRefs(request), (String) sessionMgr.getAccountOption(request));
				} 
				catch (Exception ex) 
				{	
					throw new UserInputValidationException(ex.getMessage());			
				}								
				try 
				{
					// The session is cleared, then getSession(true) makes sure one exists again to
					// carry the RESET_PWD info message to the login page.
					this.clearSession(request);
					request.getSession(true).setAttribute("MSG_INFORM", LocalizedText.getLocalizedString("RESET_PWD", LocaleContextHolder.getLocale()));
				} 
				catch (Exception e) 
				{
					//do nothing
				}
			}
			// This check runs after the store, so the new password is already saved when a cloud
			// user without cloud rights gets this error.
			if (WebUtil.isBGCloud(request) && !forgotPasswordUser.canUseCloud())
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", LocaleContextHolder.getLocale())
						);							
			}			
		} 
		catch (UserInputValidationException uiex) 
		{
			errors.reject(null, uiex.getMessage());
			model = new HashMap();
			model.putAll(errors.getModel());
            model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));
			return new ModelAndView(getFormView(request), model);		
		}

		return new ModelAndView(this.getLoginView());
	} //eof::forgotPassword method


	/**User login. 
	 * @param request HttpServletRequest
	 * @param response
	 * @param form user name, password and locale preference of the login
	 * @param errors
	 * @return the account view if the default account is missing or inactive,
	 * 			else the success view
	 */
	public ModelAndView loginSubmission(
			HttpServletRequest request, 
			HttpServletResponse response,
			User form, 
			BindException errors) 
	throws LoginException, CommandExecutionException 
	{
        // Clears any SAML groups left on the session manager before this attempt.
        sessionMgr.setSAMLGroups(null);
		String userName = form.getUserName();
		// Invalidates the container session first, so nothing from a previous session carries
		// over; later getSession() calls create a new one.
		request.getSession().invalidate();
		String pwrd = form.getPassword();
		Account _account = null;
		String accOption = "";
		// Read from the request, not the session, so the value set by formBackingObject survives
		// the invalidation above.
		String isCloud  = (String)request.getAttribute("auth_cloud");
		try 
		{   
			if (!BridgeGateController.isServerActive()) 
			{
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID", form.getLocalePref())
						);
			}
			// A SAML login without a response is the first step: redirect to the identity provider
			// and stop.
			if(null != form.getAuthType() && form.getAuthType().equalsIgnoreCase("SAML") && form.getSamlResponse() == null) {
				Log.debug(AuthFormController.class, "AuthType SAML, so invoking SAML authentication");
				String url = doSAMLAuthentication(request,response, form);
				Log.debug(AuthFormController.class, "AuthType SAML, redirecting to "+url);
				return new ModelAndView(url);
			}//eof::if SAML
			User _user = null;
			if (null != form.getAuthType() && form.getAuthType().equalsIgnoreCase("SAML") && form.getSamlResponse() != null) {
				Log.debug(AuthFormController.class, "AuthType SAML and found response");
				String samlResponse = form.getSamlResponse();
				Map<String,String> samlResParams = BGSAMlUtil.parseResponse(samlResponse);
				if (!samlResParams.containsKey("CUSTOMROLE")) {
					String msg = "User Authentication failed. SAML User group mapping not found. Please contact BridgeGate Administrator to add the user group mapping.";;
					throw new UserInputValidationException(msg);

				}//eof ::if 
				AdminPersister adminPersister = AdminPersister.getInstance();
				// CUSTOMROLE is split on commas with surrounding spaces trimmed, then reduced to
				// names that exist as groups. For example, "Admins , Ops,X" becomes [Admins, Ops,
				// X], and with only Ops stored it becomes [Ops].
				List<String> samlGroups = new ArrayList<>(Arrays.asList(samlResParams.get("CUSTOMROLE").split("\\s*,\\s*")));
				List<String> existingGrupsInDb = adminPersister.getGroupUserNames();
				samlGroups.retainAll(existingGrupsInDb);
				Log.debug(AuthFormController.class, "Groups in SAML response: "+ samlGroups);
                sessionMgr.setSAMLGroups(samlGroups);
				request.getSession().setAttribute("samlUsrGroups",samlGroups);
				// The first service of SAML type is used, whichever was selected.
				List<AuthService> services = adminPersister.getAuthServices();
				AuthService selectedAuth = services.stream().
						filter(s -> s.getType().equalsIgnoreCase("SAML")).
						findFirst().orElse(null);
				if(null == selectedAuth) {
					Log.info(AuthFormController.class, "AuthService not found, please configure");
					throw new UserInputValidationException("AuthService not found, please configure");}
				// fetchUserGroup returns a group record as a User. Its user name becomes the group
				// name and the SAML nameID becomes the user name, so the session user carries the
				// group's rights under the asserted identity.
				_user = fetchUserGroup(samlResParams, selectedAuth);
				if (null != _user) {
				}//eof::if
				else{
					String msg = "User Authentication failed. SAML User group %s not found. Please contact BridgeGate Administrator to add the user group.";
					throw new UserInputValidationException(String.format(msg,samlResParams.get("CUSTOMROLE")));
				}//eof::else
				_user.setGroupName(_user.getUserName());
				_user.setUserName(samlResParams.get("nameID"));
				Locale locale = Locale.getDefault();
				form.setLocalePref(locale);
              }//eof::if saml authtype
			else
			{
			 	// All other auth types authenticate the typed name and password through the auth
			 	// service.
			 	_user = authService.authenticateUser(userName,pwrd, LocaleContextHolder.getLocale());
			}
			Log.debug(this.getClass(), "Success. User " + _user.getUserName() + " was authenticated.");
			///now we know the user has matched username and password
			//let's clear the session and set the backing object
			this.clearSession(request);
			//next we will create a new session and ensure session settings are latest
			this.createSession(request);
            sessionMgr.setUserSession(request, _user, null, null);//clear account references and option for validation
			_user = null;
			_user = (User) sessionMgr.getUser(request);
			sessionMgr.setSessionLocale(request, form.getLocalePref());

			// Persists the chosen locale for referenceData; 99999999 seconds is about 1157 days.
			Cookie cookie = new Cookie("clientlanguage",form.getLocalePref().toString());
			cookie.setMaxAge(99999999);
			cookie.setPath("/");
			response.addCookie(cookie);	
			List<Account>  sessionAccounts = new ArrayList<Account>();
			// Falls back to getSinDefaultAccountId when the default id is null or empty. An empty
			// result then selects all active accounts with option "ALL", a non-empty id selects
			// that one account, and null sends the user to the account view.
			String defaultAccId = _user.getDefaultAccountId();
			if(defaultAccId == null || defaultAccId.isEmpty())
			{
				defaultAccId = _user.getSinDefaultAccountId();
			}
			if (defaultAccId != null && defaultAccId.length() < 1) 
			{
                sessionAccounts = groupService.getAccountsList(_user, "ACTIVE",LocaleContextHolder.getLocale());
				accOption = "ALL";
			} 
			else if (defaultAccId != null) 
			{
                _account = groupService.getActiveAccount(defaultAccId, LocaleContextHolder.getLocale());
				// An INACTIVE default account is allowed only with ADMIN_RIGHTS; a DELETED one is
				// refused for everyone.
				if ((!_user.hasRight("ADMIN_RIGHTS") && "INACTIVE".equals(_account.getAccountStatus()))
						|| "DELETED".equals(_account.getAccountStatus()))
				{
					request.getSession().setAttribute("MSG_PROBLEM", 
							LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale())
							);
					setRequestAttribute(request, _user);
					return new ModelAndView(this.getAccountView(), errors.getModel());
				}
				sessionAccounts.add(_account);
				accOption = _account.getAccountId();
			} 
			else 
			{
				request.getSession().setAttribute("MSG_PROBLEM", 
						LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale())
						);
				setRequestAttribute(request, _user);
				return new ModelAndView(this.getAccountView(), errors.getModel());
			}
            // Replaces the accountless session entry with the chosen accounts and option.
            sessionMgr.setUserSession(request, _user, sessionAccounts, accOption);
			//**************** LOG THE EVENT 
			if (_user != null && _user.getUserName() != null) 
			{
                groupService.logUserEvent (
                        _account,
                        accOption,
                        _user,
                        "login_history",
						request, LocaleContextHolder.getLocale());
				Log.debug(this.getClass(), "Success. User " + _user.getUserName() + " has successfully logged into " + accOption);
			}
			else
			{
				User tempUser = new User();
				tempUser.setUserName(userName);
                User existingUser = null;
				try
				{
                    existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
					if (existingUser != null && existingUser.getId() != null)
					{
						tempUser = existingUser;
					}
				}
				catch (Exception e)
				{
					//do nothing
				}

                groupService.logUserEvent (
						_account,
						accOption,
						tempUser,
						"LOGIN_FAILURE_HISTORY",
						request, LocaleContextHolder.getLocale());
				Log.info(this.getClass(), "Login Failed. User " + tempUser.getUserName() + " attempted to log into " + accOption);
			}
			// A cloud request from a user without cloud rights loses the new session before the
			// error is raised.
			if (WebUtil.isBGCloud(request) && !_user.canUseCloud())
			{
				this.clearSession(request);
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", form.getLocalePref())
						);							
			}			
			// A first login with the reset flag set always adds errors.
			// handeleResetPasswordResults then shows the reset view, or the login view when the
			// user holds USER_CANNOT_CHANGE_PASSWORD.
			if (_user.isResetOnLogin() && _user.getLoginDate() == null)
			{
				Map model = new HashMap();
				errors.reject(null,	"User required to change password after login.");					
				if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
				{
					errors.reject(null,	"Please contact your BridgeGate administrator!");					
				}
				model.putAll(errors.getModel());
				sessionMgr.setUserSession(request, _user, null, null);
				return handeleResetPasswordResults(request, model, _user, errors, false);
			}
			// Whole days are counted since the last change. With pwdExpiry 90, a change 91 days
			// ago has expired and one 90 days ago has not.
			if (_user.isPasswordExpires() && _user.getPwdChangeDate() != null)
			{
				//now lets figure out how many days have left for this user
				int pwdExpiry = _user.getPwdExpiry();
				int daysSincePwdChanged = Days.daysBetween(new DateTime(_user.getPwdChangeDate()), DateTime.now()).getDays();
				if (daysSincePwdChanged > pwdExpiry)
				{
					Map model = new HashMap();
					errors.reject(null,	"Your password has expired, it has been "+ daysSincePwdChanged + " days since you last changed your password.");					
					if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
					{
						errors.reject(null,	"Please contact your BridgeGate administrator!");					
					}
					model.putAll(errors.getModel());		
					sessionMgr.setUserSession(request, _user, null, null);
					return handeleResetPasswordResults(request, model, _user, errors, false);
				}
			}
		}//eof::try  
		catch (UserInputValidationException uiex) 
		{
			try 
			{
				// The placeholder id "-999" is used only when no stored user matches the typed
				// name. Any failure while writing the failure event is caught, so the error page
				// still renders.
				User tempUser = new User();					
				tempUser.setUserName(userName);
				tempUser.setId("-999");	
                User existingUser = null;
				try
				{
                    existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
					if (existingUser != null && existingUser.getId() != null)
					{
						tempUser = existingUser;
					}
				}
				catch (Exception e)
				{
					//do nothing
				}
                groupService.logUserEvent (
						_account,
						accOption,
						tempUser,
						"LOGIN_FAILURE_HISTORY",
						request,
						LocaleContextHolder.getLocale());
				Log.info(this.getClass(), "Login Failed. User " + tempUser.getUserName() + " attempted to log into " + accOption);
			} 
			catch (Throwable th) 
			{
				Log.info(this.getClass(), "unable to write Login Failure userevent entry. error: "+th.getMessage());
			}
			errors.reject(null,uiex.getMessage());
			Map model = new HashMap();
			model.putAll(errors.getModel());
            model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));
			// Rebuilds the auth flags and non-LDAP service list for the error page, without the
			// default-first ordering that referenceData applies.
			addBridgegateAuthServices(model);
			addCloudAuthServices(model);
			if (null != form.getSamlResponse()) {
				Log.error(this.getClass(), "SAML Response "+BGSAMlUtil.prettyPrintXML(form.getSamlResponse()));
			}
			// Cloud logins fail back to the cloud login view instead of the configured form view.
			if (null != isCloud && isCloud.equalsIgnoreCase("yes")) {
				Log.info(AuthFormController.class, "Cloud login failed, redirect to login page");
				return new ModelAndView("auth_cloud/login",model);    
			}//eof::if cloud
			return new ModelAndView(this.getFormView(), model);
		}		

		// A successful cloud login redirects to the cloud file listing; any other login gets the
		// success view.
		if (null != isCloud && isCloud.equalsIgnoreCase("yes")) {
			return new ModelAndView("redirect:/cloud/fileListing");  
		}//eof:: if
		return new ModelAndView(this.getSuccessView());
	}//eof::loginSubmission method


	/**
	 * Splits CUSTOMROLE on plain commas without trimming, so "Ops,Dev" gives [Ops, Dev] and "Ops,
	 * Dev" gives [Ops, " Dev"]. Returns the first role that matches a group for the service, or
	 * null when none does.
	 */
	private User fetchUserGroup(Map<String,String> samlResParams, AuthService selectedAuth) {
		User _user = null;
		Log.info(AuthFormController.class, "processing with AuthService: "+ selectedAuth.toString());
		String customRole = samlResParams.get("CUSTOMROLE");
		List<String> rolesList = new ArrayList<>();
		if (customRole.contains(",")){
			rolesList = new ArrayList<>(Arrays.asList(customRole.split(",")));
		}else{
			rolesList.add(customRole);
		}
		for(String role : rolesList ) {
            _user = AdminPersister.getInstance().getGroupWithoutPassword(role, selectedAuth);
			if(null != _user) {
				break;
			}
		}
		return _user;
	}

	/**
	 * Puts the internal-auth flag and the non-LDAP service list into a failure model;
	 * addCloudAuthServices writes the same "authTypes" key again with an equal list.
	 */
	private void addBridgegateAuthServices(Map model) {
		BridgeGateController.getInstance();
		if (BridgeGateController.isBridgegateAuthService) {
			model.put("BRIDGEGATE_AUTH_FLAG", true);
		} else {
			model.put("BRIDGEGATE_AUTH_FLAG", false);
		} //eof::else

		List<AuthService> services = AdminPersister.getInstance().getAuthServices();
		List<AuthService> authTypes = services.stream().filter(s -> !s.getType().equalsIgnoreCase("LDAP")).collect(Collectors.toList());
		model.put("authTypes", authTypes);

	}

	private void addCloudAuthServices(Map model) {
		BridgeGateController.getInstance();
		if (BridgeGateController.isCloudAuthService) {
			model.put("CLOUD_AUTH_FLAG", true);
		} else {
			model.put("CLOUD_AUTH_FLAG", false);
		} //eof::else

		List<AuthService> services = AdminPersister.getInstance().getAuthServices();
		List<AuthService> authTypes = services.stream().filter(s -> !s.getType().equalsIgnoreCase("LDAP")).collect(Collectors.toList());
		model.put("authTypes", authTypes);

	}

	/**
	 * JSON endpoint that emails a forgot-password link. It answers 200 with an empty object, or
	 * 500 with {"error": text}, and returns null because the body is already written.
	 */
	public ModelAndView forgotPwd(
			HttpServletRequest request, HttpServletResponse response,
			User form, BindException errors) throws Exception
	{
		Map<String, Object> model = new HashMap<String, Object>();
		String userNameEmail = ServletRequestUtils.getStringParameter(request, "userNameEmail");
		Response result = null;
		String error = "";
		User existingUser = null;
		try
		{
            existingUser = AdminPersister.getInstance().getUserWithoutPassword(userNameEmail);
		}
		catch (Exception e)
		{
			//do nothing
		}
		// The current session is dropped and replaced before any checks, even when the lookup
		// fails.
		this.clearSession(request);
		this.createSession(request);
		if (existingUser == null)
		{
			error = "Unable to find User with " + userNameEmail + " as username or email, <br>contact your BridgeGate administrator.";
		}
		else
		{
			if (!existingUser.isActive()) 
			{
				error = "User " + existingUser.getUserName() + " is NOT active, <br>contact your BridgeGate administrator.";
			}
			else if (!"BRIDGEGATE".equals(existingUser.getAuthService().getType())) 
			{
				error = "User " + existingUser.getUserName() + " has an Authentication Service assigned, <br>contact your BridgeGate administrator.";
			}
			else if (existingUser.getEmail() != null && !existingUser.getEmail().isEmpty())
			{
				//user exists and has email address, email user the forget password email
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString("BG_FORGOT_PASSWORD_BODY"), 
		                new String[]{getForgotPasswordLink(request, existingUser)});
				String body = dt.getText();
				List<String> results = sendEmail("BridgeGate Password Assistance", body, existingUser.getEmail(), BridgeGateController.getInstance().getSysAdminEmail() );				
				// sendEmail reports failure as "FALSE" in the first element; any other result
				// counts as sent.
				if (results != null && ! results.isEmpty() && "FALSE".equals(results.get(0)))
				{
					error = LocalizedText.getLocalizedString(
							"BOX_ERR_UNABLE_TO_SEND_SUPPORT_EMAIL" 
							);
				}
			}
			else 
			{
				error = "User " + existingUser.getUserName() + " does NOT have an email address assigned, <br>contact your BridgeGate administrator.";
			}
		}
		if (! Strings.isNullOrEmpty(error))
		{
			model.put("error", error);
			result = new Response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, model);
		}
		else
		{
			result = new Response(HttpServletResponse.SC_OK, model);
		}
		response.setContentType("application/json");
		response.setStatus(result.getResultCode());
		new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		return null;
	}//eof::forgotPwd

	public String getForgotPasswordLink(HttpServletRequest request, User _user)
	{
		StringBuilder retVal = new StringBuilder();
		// Example: id "42" at 5000 ms gives "42~5000". After signing, the full text "42~5000~"
		// plus 64 hex digits is hex-encoded again, so each character becomes two digits in the _fp
		// value.
		String eparams = _user.getId() + "~" + Calendar.getInstance().getTimeInMillis();
		String baseUrl = BridgeGateController.getInstance().getPasswordAssistLinkURL();
		retVal.append(baseUrl);
		// A base URL without a trailing slash gets one, so the path below joins cleanly.
		if (!baseUrl.endsWith("/"))
		{
			retVal.append("/");
		}		
		try
		{
			if (WebUtil.isBGCloud(request))
			{
				retVal.append("auth_cloud/forgotPassword");
			}
			else
			{
				retVal.append("auth_bridgegate/forgotpassword");
			}
			// Signs with the freshly loaded stored user so the key matches what
			// validateForgotPasswordLink recomputes from getUser; the passed user is used only
			// when that lookup returns null.
			User signingUser = AdminPersister.getInstance().getUser(_user.getId());
			if (signingUser == null)
			{
				signingUser = _user;
			}
			String signedParams = eparams + "~" + signForgotPasswordParams(eparams, signingUser);
			retVal.append("?_fp=" + Hex.encodeHexString(signedParams.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			Log.error(this.getClass(), "getForgotPasswordLink() error: " + e.getMessage(), e);
		}
		return retVal.toString();
	}

	/**
	 * The key is CRYPTKEY, "~" and the stored password, with null treated as empty. HMAC-SHA256
	 * gives 32 bytes, returned as 64 lowercase hex characters.
	 */
	private String signForgotPasswordParams(String eparams, User user) throws Exception
	{
		String secret = CRYPTKEY + "~" + Strings.nullToEmpty(user.getPassword());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		return Hex.encodeHexString(mac.doFinal(eparams.getBytes("UTF-8")));
	}

	/**
	 * Returns ["TRUE"] on success, or ["FALSE", message] when the SMTP response is not a positive
	 * completion.
	 */
	private List<String> sendEmail(String subject,String body,String to,String from)
	{
		List<String> results = new ArrayList<String>();
		Email emailModel  = new com.norsalor.email.Email();			
		emailModel.setCharsetName("UTF-8");
		com.norsalor.email.EmailClient emailClient = new com.norsalor.email.EmailClient();
		//Fetching the writer
		com.norsalor.email.EmailWriter emailOut = emailClient.getWriter();	
		//Fetching the SMTP Server settings from the config file
		emailModel.setMailServer(BridgeGateController.getInstance().getSMTPServer());
		// SMTP authentication is enabled only when both the admin user name and password are
		// non-empty.
		if( BridgeGateController.sysAdminUsername != null && 
				BridgeGateController.sysAdminPassword != null &&
				BridgeGateController.sysAdminPassword.length() > 0 &&
				BridgeGateController.sysAdminUsername.length() > 0 ) 
		{
			emailModel.setUsername(BridgeGateController.sysAdminUsername);
			emailModel.setPassword(BridgeGateController.sysAdminPassword);
			emailModel.setAuthRequired(true);
		}
		else 
		{
			emailModel.setAuthRequired(false);
		}
		// SSL and TLS are only ever switched on here and never explicitly set to false.
		if(BridgeGateController.sysAdminSSL) emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
		if(BridgeGateController.sysAdminTLS) emailModel.setUseTls(BridgeGateController.sysAdminTLS);
		//Setting the to, from, subject and body of Email
		emailModel.setMailTo(to);
		emailModel.setMailFrom(from);
		emailModel.setSubject(subject);
		emailModel.setBody(body);
		emailOut.sendEmail(emailModel);
		com.norsalor.email.EmailResponse emailResponse = emailOut.getResponse();
		if (!emailResponse.isPositiveCompletion()) 
		{
			results.add("FALSE");
			String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_")+emailModel.getMailTo()+LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER")+
				emailModel.getMailServer()+LocalizedText.getLocalizedString("_REASON_")+ emailResponse.getMessage();
			results.add(errorMsg);
			Log.error(this.getClass(), errorMsg);
		} 
		else
		{
			results.add("TRUE");
			Log.debug(this.getClass(),"Email has been sent, subject="+subject);
		}
		return results;
	}//eof::sendEmail method

	/** Fires when user tries to reset his password.
	 * User instance is expected to contain password, cpassword, and opassword.
	 * The current user session must be tied to the user whose password is changed.
	 * 
	 * @param request
	 * @param response
	 * @param form
	 * @param errors
	 * @return Renders Login form, if the change succeeds, else
	 * 			Renders the form where user should change the password.
	 */
	public ModelAndView resetPassword(
			HttpServletRequest request, HttpServletResponse response,
			User form, BindException errors) 
	{
		Map model = new HashMap();
		User _sessionUser = null;
		try 
		{
            // The target user comes from the session, not the form, so only the logged-in user's
            // password can change.
            _sessionUser = (User) sessionMgr.getUser(request);
			String userName = _sessionUser.getUserName();
			String pwrd = form.getPassword();
			String oPwrd = form.getOpassword();
			String cPwrd = form.getCpassword();
			User existingUser = null;
			try
			{
                existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
				if (existingUser != null)
				{
					// The form is replaced by the stored copy after its three password fields were
					// read above.
					form = existingUser.copy();
				}
			}
			catch (Exception e)
			{
				//do nothing
			}
			if (existingUser == null)
			{
				errors.reject(null, "Unable to reset password, contact your BridgeGate administrator.");					
				return new ModelAndView(this.getFormView(), model);
					
			}
			String existingUserPassword = existingUser.getPassword();			
			// Checks run in order: the current password must match the stored one, the new one
			// must differ from it, and the new one must equal its confirmation. Each failure adds
			// an error and skips the store.
			if(existingUserPassword == null || ! existingUserPassword.equals(oPwrd) )
			{
	 					errors.reject(null, LocalizedText.getLocalizedString("ERR_CURRPWRD_FOR_USER_INCORRECT", LocaleContextHolder.getLocale()));
			}
			else if(existingUserPassword != null && existingUserPassword.equals(pwrd))
			{
				errors.reject(null, LocalizedText.getLocalizedString("ERR_NEWPWRD_MATCH_CURRPWRD_FOR_USER", LocaleContextHolder.getLocale()));
			}
			else if(pwrd.equals(cPwrd))
			{				
				form.setPassword(pwrd);
				form.setCpassword(cPwrd);
				form.setPwdChangeDate(new Date());
				// if it is not set to onlyactive - and it still doesn't have a login date
				//  adjust the login date since user has changed password at least
				if (existingUser.isResetOnLogin() && existingUser.getLoginDate() == null)
				{
					//adjust the login date if flag set and date is null
					form.setLoginDate(new Date());
				}
				try 
				{
                    User _user = groupService.storeUser(form, LocaleContextHolder.getLocale());// get user's  object
					try
					{
                        groupService.handleResetPasswordEvent(
								sessionMgr, 
								this.getClass()+".forgotPassword()",
								_user, 
								request
								);
					}
					catch (Exception e)
					{
						//do nothing
					}
                    sessionMgr.setUserSession(request, _user, sessionMgr.getAccountRefs(request), (String) sessionMgr.getAccountOption(request));
				} 
				catch (Exception ex) 
				{	
					throw new UserInputValidationException(ex.getMessage());			
				}								
				try 
				{
					this.clearSession(request);
					request.getSession(true).setAttribute("MSG_INFORM", LocalizedText.getLocalizedString("RESET_PWD", LocaleContextHolder.getLocale()));
				} 
				catch (Exception e) 
				{
					//do nothing
				}
			}
			else
			{
					errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
			}
		} 
		catch (UserInputValidationException e) 
		{
			errors.reject(null, e.getMessage());
		}		
		//setting the object of the command
		request.setAttribute("command", _sessionUser);
		model.put("command", _sessionUser);
		try 
		{
			initBinder(request, this.createBinder(request, _sessionUser));
		} 
		catch (Throwable th)
		{
			Log.info(this.getClass(), "unable to create databinder. error: "+th.getMessage());
		}
		return handeleResetPasswordResults(request, model, _sessionUser, errors, false);
	}//eof::resetPassword method

    //handle the results of whether user tries to change password from within a preset browser session or upon first login
	private ModelAndView handeleResetPasswordResults(
			HttpServletRequest request, Map model,
			User _user, BindException errors, boolean preReset
			) 
	{
		//there is an exception
		if (errors != null && errors.hasErrors()) 
		{
			model.putAll(errors.getModel());
			if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD")) 
			{
				return new ModelAndView(preReset ? this.getFormView() : this.getLoginView(), model);
			} 
			if(WebUtil.isBGCloud(request))
			{
				return new ModelAndView(this.getResetPasswordView(), model);
			}
			else 
			{
				return new ModelAndView(this.getResetPasswordView(), model);
			}
		} 
		//there are no errors
		return new ModelAndView(preReset ? this.getFormView() : this.getLoginView(), model);
	}//eof::handeleResetPasswordResults method

	/**
	 * Stores the chosen locale in the session and cookie, and the typed name as USER_NAME for
	 * formBackingObject to restore.
	 */
	public ModelAndView loginSetLocale(
			HttpServletRequest request, HttpServletResponse response,
			User form, BindException errors
			) 
	{
		Locale locale = form.getLocalePref();
		request.getSession(true).setAttribute("LOCALE", locale);
		Cookie cookie = new Cookie("clientlanguage",locale.toString());
		cookie.setMaxAge(99999999);
		cookie.setPath("/");
		response.addCookie(cookie); 			
		request.getSession(true).setAttribute("USER_NAME", form.getUserName());
		return new ModelAndView(this.getLoginView());
	}//eof::loginSetLocale

	
	@Override
    public void afterPropertiesSet() throws Exception 
	{
	}//eof::afterPropertiesSet method


	private void setRequestAttribute(HttpServletRequest request, User _user) 
	throws CommandExecutionException 
	{
			// Admins skip the lookup, so their count is 0 and the exception message is always set
			// for them. A non-admin with two active accounts has the message cleared to null.
			ArrayList<Account> accList = null;
			if(!_user.hasRight("ADMIN_RIGHTS")) 
			{
                accList = groupService.getAccountsList(_user, "ACTIVE", LocaleContextHolder.getLocale());
			}
			int accSize = (accList != null) ? accList.size() : 0;
			if (accSize < 1) 
			{
				request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION", LocalizedText.getLocalizedString(
						"ACTIVE_ACCOUNT_EXCEPTION", LocaleContextHolder.getLocale()
						));
			}
			else
			{
				request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION", null);
			}
	} //eof::setRequestAttribute
	
	/**
	 * Removal runs before invalidation; any exception is logged at debug level and swallowed so
	 * the login flow continues.
	 */
	private void clearSession(HttpServletRequest request)
	{
		try 
		{
            sessionMgr.removeSession(request);
            sessionMgr.invalidateSession(request);
		} 
		catch (Exception ex) 
		{
			Log.debug(this.getClass(), "clearSession() exception : ", ex);
		}
	}
	
	/**
	 * Errors are swallowed the same way, so a failed session creation surfaces later, when the
	 * session manager is read.
	 */
	private void createSession(HttpServletRequest request)
	{
		try 
		{
            sessionMgr.newSession(request);
			WebUtil.checkForLatestServicePack(request, sessionMgr);
		} 
		catch (Exception ex) 
		{
			Log.debug(this.getClass(), "clearSession() exception : ", ex);
		}
	} //eof:createSession method


	/**Uploads a license zip, which must contain BGLic.xml and lic.keystore.
	 * The zip is unpacked into srvrmgt/tmp and the license is validated.
	 * If valid, the current license files are backed up to conf/licbkup and
	 * replaced by the uploaded ones on the given server.
	 * @param request
	 * @param response
	 * @param form
	 * @param errors
	 * @return redirect to the login page
	 */
	public ModelAndView licenseUpload(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) {

        Map model = new HashMap();
		String xmlFileToSearchFor = LIC_CONF_FILE;
		String licenseFileToSearchFor = LIC_KEYSTORE_FILE;
		String latestSp = "";
		String fileUploadTmpDir = "";
		String ipAddress = "";

		// Upload files go to a temp folder under srvrmgt; the whole srvrmgt folder is deleted in
		// the finally block below.
		try { fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("srvrmgt/tmp", 4); } catch (Throwable th){}
		File tmpDir = new File(fileUploadTmpDir);
		String uploadFileName = "";
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		try {
			UploadListener listener = new UploadListener(request, 0L);
			// A non-multipart request skips straight to the license refresh and the redirect.
			if (ServletFileUpload.isMultipartContent(request)) {
				DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
				// Location to save data that is larger than maxMemSize.
				factory.setRepository(tmpDir);
				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload(factory);
				try {
					// Parse the request
					java.util.List items = upload.parseRequest(request);
					// Process the uploaded items
					Iterator iter = items.iterator();
					while (iter.hasNext()) {
						FileItem item = (FileItem) iter.next();
						// When several files are posted, the last one's name is used. A non-zip
						// extension records an error, but the file is still written and processed.
						if (!item.isFormField()) {
							uploadFileName = FileUtil.getFileNameFromPath(item.getName());
							String extension  = FilenameUtils.getExtension(uploadFileName);
							if (!extension.equalsIgnoreCase("zip")) {
								msger.ERR(LocalizedText.getLocalizedString("LIC_ZIP_REQ", LocaleContextHolder.getLocale()), null);
							}
							latestSp = uploadFileName;
							File uploadedFile = new File(fileUploadTmpDir+"/"+uploadFileName);
							uploadedFile.deleteOnExit();
							item.write(uploadedFile);
						} else {
							String key = item.getFieldName();
							String value = item.getString();
							if (key.equalsIgnoreCase("HOST_IP")) {
								// Keeps the text before the first colon of HOST_IP, so
								// "hostA:9000" targets "hostA".
								ipAddress = value.split(":")[0];
							}
						}
					}// while Iterator of files
				} catch (FileUploadException fe) {
					Log.error(this.getClass(), fe);
					msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale()), null);
				} catch (Exception e) {
					Log.error(this.getClass(), e);
					msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale()), null);
				} //eof::try

				try {

					File upFile = new File(fileUploadTmpDir+"/"+uploadFileName);
					boolean fileExists = upFile.exists();
					if (!fileExists) {
						msger.ERR(LocalizedText.getLocalizedString("MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP", LocaleContextHolder.getLocale()), null);
					}else {
						if (!upFile.canRead()) {
							throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_")  + (upFile!=null ? upFile.getName(): "null"));
						}//eof::if
						try {
							ZipUtil zipUt = new ZipUtil();
							// Both required entries must be in the zip, which is then unpacked
							// into the temp folder that Ldtr.checkLicense reads.
							boolean isXmlFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir+"/"+latestSp,xmlFileToSearchFor);
							boolean isLicenseFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir+"/"+latestSp,licenseFileToSearchFor);
							zipUt.deflateZipFile(fileUploadTmpDir+"/"+latestSp, fileUploadTmpDir);
							if(isXmlFileExists && isLicenseFileExists) {
								 boolean isValidLicense = Ldtr.checkLicense(fileUploadTmpDir);
								 String validatedLicenseMessage = Ldtr.getLicenseMessage();
								 Ldtr.check();
								if (!isValidLicense) {
									if (StringUtils.isNotBlank(validatedLicenseMessage)) {
										String errorMsg = validatedLicenseMessage;
										// A failing check maps known message texts to specific
										// hints; a blank message gives the generic invalid-license
										// error.
										if (errorMsg.contains("not valid for this IP/MAC address")) {
										   msger.ERR(LocalizedText.getLocalizedString("CHECK_IP_AND_MAC", LocaleContextHolder.getLocale()), null);
										}
										if (errorMsg.contains("license has expired")) {
											msger.ERR(LocalizedText.getLocalizedString("CHECK_LIC_EXP_DATE", LocaleContextHolder.getLocale()), null);
										}
									} else {
										msger.ERR(LocalizedText.getLocalizedString("LIC_NT_VALID", LocaleContextHolder.getLocale()), null);
									}
								} else {
									// On a valid license the server is marked active and the login
									// problem message is dropped. The current files are copied to
									// conf/licbkup before the new ones are written, so the
									// previous license stays available.
									BridgeGateController.setServerActive(true);
									request.getSession(true).removeAttribute("MSG_PROBLEM");
									SystemManager.getFileEJB().createDirOnServer(ipAddress, "conf"+ File.separator+"licbkup", 4);
									//copy the old files as backup
									SystemManager.getFileEJB().copyFilesOnServer(ipAddress, "conf"+ File.separator+"BGLic.xml", BRIDGEGATE_BACKUP_PATH+"BGLic.xml", 4);
									SystemManager.getFileEJB().copyFilesOnServer(ipAddress, "conf"+ File.separator+"lic.keystore", BRIDGEGATE_BACKUP_PATH+"lic.keystore", 4);
									byte[] licData = FileUtils.readFileToByteArray(new File(fileUploadTmpDir+File.separator+"BGLic.xml"));
									byte[] keyData = FileUtils.readFileToByteArray(new File(fileUploadTmpDir+File.separator+"lic.keystore"));
									SystemManager.getFileEJB().writeFileToServer(ipAddress, licData,
											FileUtil.makePathConsistant("conf"+File.separator + "BGLic.xml"),
											4);
									SystemManager.getFileEJB().writeFileToServer(ipAddress, keyData,
											FileUtil.makePathConsistant("conf"+File.separator + "lic.keystore"),
											4);
									}//eof::else
								}else {
									msger.ERR(LocalizedText.getLocalizedString("LIC_NT_VALID", LocaleContextHolder.getLocale()), null);
								}
						} catch (IOException e) {
							Log.error(this.getClass(), e);
							msger.ERR(LocalizedText.getLocalizedString("ERR_UPLOAD_NEW_LICENSE_INVALID", LocaleContextHolder.getLocale()), null);
						}
					} //eof::else
				}catch(Exception e) {
					Log.error(this.getClass(), e);
					msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale()), null);
				}
				
			} //eof::if ServletFileUpload.isMultipartContent(request)
			// Runs whatever the upload outcome, including non-multipart requests.
			SystemManager.getSystem().refreshLicenses();
			//delete uploaded file.
			if (msger.problems != null && !msger.problems.isEmpty()) {
				File file = new File(fileUploadTmpDir+"/"+uploadFileName);
				if (!file.delete()) {
					msger.ERR(LocalizedText.getLocalizedString("_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder.getLocale()), null);
				}//eof::if
			}//eof::if

			listener.process();
			model.put("latestSp", latestSp);
			model.put("fileUploadTmpDir", "fileUploadTmpDir");
			model.put("FILE", latestSp);
			model.put("MODE", "INSTALL_UPLOAD");
			listener.finish();
			request.getSession().removeAttribute("uploadInfo");
			// Replaces the model map, so only the refreshed configuration and the server stats
			// remain in it.
			model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), ipAddress);
            model.putAll(serverService.getServerStats(LocaleContextHolder.getLocale()));
		}catch( CommandExecutionException e){
			e.printStackTrace();
		} finally {
			// The whole srvrmgt folder is removed, or marked for deletion at JVM exit when removal
			// fails, and warnings are shown again for the new license state.
			try {
				File srvrmgtDir = new File(SystemManager.getFileEJB().prefixFile("srvrmgt", 4));
				try {
					FileUtils.deleteDirectory(srvrmgtDir);
				} catch (Exception e) { //unable to delete the folder
					Log.error(this.getClass(), e);
				} finally {
					if (srvrmgtDir.exists()) { srvrmgtDir.deleteOnExit(); }
				}//eof::finally
			} catch (Exception e) {
				Log.error(this.getClass(), e);
			} //eof::try
			refreshSystemWarnings (request);
		} //eof::finally
		ModelAndView mAndV = new ModelAndView(new RedirectView("/auth_bridgegate/login",false));
		return mAndV;
	}//eof:licenseUpload


	/**
	 * Same loop as referenceData's warning block, without its cloud-request check.
	 */
	private void refreshSystemWarnings(HttpServletRequest request)
	{
		//get the system warning messages
		if (BridgeGateController.getInstance().isShowPortalErrors()) {
			for(String warning : SystemManager.getSystemWarnings()) {
				String println = warning;
				if (warning != null && warning.startsWith("The BridgeGate Server license will expire in")) {
					if (sessionMgr.getPrintedLicenseWarning(request)) {
						println = null;
					} else {
						sessionMgr.setPrintedLicenseWarning(request, true);
					}
				}
				msger.WARN(TextUtil.formatStrForTD(warning, 550), println);
			}//eof::for
		}
	}
    public String getSamlLoginView() {
        return samlLoginView;
    }

    public void setSamlLoginView(String samlLoginView) {
        this.samlLoginView = samlLoginView;
    }
}//eof::AuthFormController class
