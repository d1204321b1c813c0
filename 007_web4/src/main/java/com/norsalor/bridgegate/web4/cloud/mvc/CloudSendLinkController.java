/*
 * Creates a share link for a cloud file and emails it. Before the form is shown, formBackingObject
 * builds the SendLink command: a random key with hyphens removed becomes the link token and URL,
 * the branding supplies the default message, and when request attributes name a file, its name and
 * path are encrypted. On submit, sendLink replaces the name and path with the plain request
 * attributes if they are present. It then records the share through the cloud service, emails the
 * message and URL, and returns the success view with the user's current directory. Each method
 * builds its own CloudServiceImpl rather than sharing one.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.cloud.SendLink;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailWriter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.servlet.ModelAndView;

public class CloudSendLinkController extends ExtAbstractMultiFormController {
	private SessionManager sessionMgr;
	private String successView;

	public CloudSendLinkController() {
		// Binding uses SendLink under the name "sendLink", so views refer to the command by that
		// name.
		setCommandClass(SendLink.class);
		setCommandName("sendLink");
	}

	public ModelAndView sendLink(HttpServletRequest request, HttpServletResponse response, SendLink sendLink,
			BindException errors) throws CommandExecutionException, ServletRequestBindingException, BridgeGateException {
		Map model = new HashMap();
		User _sessionUser = (User) getSessionMgr().getUser(request);

		ICloudService cloudService = new CloudServiceImpl();
		
		// The request attributes, when present, overwrite whatever name and path were bound from
		// the submitted form.
		if (request.getAttribute("FILE_NAME") != null) {
			sendLink.setFileName((String) request.getAttribute("FILE_NAME"));
		}

		if (request.getAttribute("FILE_PATH") != null) {
			sendLink.setFilePath((String) request.getAttribute("FILE_PATH"));
		}
		
		// The share is recorded before any email is attempted.
		cloudService.saveSharedLinkInfo(sendLink, _sessionUser, request.getRemoteAddr());
		
		// The branding's share address is used as the sender, and the body is the user's message,
		// a blank line, then the link URL.
		Branding branding = cloudService.getBrandingInfo();

		//send an email with a link to the resource
		sendEmail (
			"Secure File Download Link",				//subject
			sendLink.getMessage() + "\n\n" + sendLink.getUrl(),		//body
			sendLink.getEmail(),						//toEmail
			branding.getShareFromEmail()				//fromEmail 
		);

		// Pass the page they were on back to the dir.
		if (request.getSession(true).getAttribute("CLOUD_CURRENT_DIR") != null) {
			model.put("dir", (String) request.getSession(true).getAttribute("CLOUD_CURRENT_DIR"));	
		}

		return new ModelAndView(getSuccessView(), model);
	}

	public void afterPropertiesSet() throws Exception {
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public SessionManager getSessionMgr() {
		return this.sessionMgr;
	}

	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		User _sessionUser = (User) getSessionMgr().getUser(request);

		// Get the branding from the db
		ICloudService cloudService = new CloudServiceImpl();
		Branding branding = cloudService.getBrandingInfo();

		// Hyphens are stripped from the key to form the link token. A key "ab-12-cd" gives
		// "ab12cd" and a URL of the branding URL followed by "/clouddrive?link=ab12cd".
		String key = cloudService.getRandomKey(null);
		
		// Get a random string and encrypt the request for the link
		// Whenever a request to this URL is made, we can assume that it
		// is based off of this link...
		SendLink sendLink = new SendLink();
		String link = key.replaceAll("-", "");
		
		sendLink.setLink(link);
		sendLink.setUrl(branding.getURL() + "/" + "clouddrive" + "?link=" + link);
		sendLink.setMessage(branding.getDefaultMessage());
		
		// Only when FILE_NAME is set are the name and path wrapped as name=value strings and
		// encrypted with QueryCrypt against the request.
		if (request.getAttribute("FILE_NAME") != null) {
			sendLink.setFileName(QueryCrypt.encrypt(request, "FILE_NAME" + "=" + request.getAttribute("FILE_NAME")));
			sendLink.setFilePath(QueryCrypt.encrypt(request, "FILE_PATH" + "=" + request.getAttribute("FILE_PATH")));
		}
		
		return sendLink;
	}

	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		// Supplies no extra reference data; the form gets an empty map.
		Map model = new HashMap();

		return model;
	}
	
	// Sends an email through the configured SMTP server
	private void sendEmail(String subject, String body, String to, String from) {
		// Retrieve the parameters for the email server
		Email emailModel = new Email();
		// Builds a new client and writer on every send, taking the SMTP server from the shared
		// controller instance.
		EmailClient emailClient = new EmailClient();
		EmailWriter emailOut = emailClient.getWriter();
		emailModel.setMailServer(BridgeGateController.getInstance().getSMTPServer());

		// Credentials are used, and authentication required, only when both username and password
		// are non-null and non-empty; otherwise mail is sent without authentication.
		if ((BridgeGateController.sysAdminUsername != null) && (BridgeGateController.sysAdminPassword != null) && (BridgeGateController.sysAdminPassword.length() > 0) && (BridgeGateController.sysAdminUsername.length() > 0)) {
			emailModel.setUsername(BridgeGateController.sysAdminUsername);
			emailModel.setPassword(BridgeGateController.sysAdminPassword);
			emailModel.setAuthRequired(true);
		} else {
			emailModel.setAuthRequired(false);
		}

		// SSL and TLS are each switched on only when their flag is true; a false flag leaves that
		// setting untouched.
		if (BridgeGateController.sysAdminSSL) {
			emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
		}

		if (BridgeGateController.sysAdminTLS) {
			emailModel.setUseTls(BridgeGateController.sysAdminTLS);
		}

		// Inject the actual information for this to send
		emailModel.setMailTo(to);
		emailModel.setMailFrom(from);
		emailModel.setSubject(subject);
		emailModel.setBody(body);
		emailOut.sendEmail(emailModel);
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
