/*
 * Starts a SAML login test and checks SAML responses for the web layer. testAuthSaml loads an
 * authentication service record through the injected IAuthService. For a SAML-type record it asks
 * that service for the identity provider request URL and sends the browser there. parseResponse is
 * a standalone static check: it turns a base64 SAML response into an OpenSAML Response and reports
 * whether its top-level status is a success. The remaining members are setter-injected
 * collaborators with accessors, and testAuthSaml uses only authService.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.util.Base64;
import org.springframework.context.i18n.LocaleContextHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlAuthController extends ExtMultiActionController {
	private SessionManager sessionMgr;
	private IAuthService authService;
	private Msger msger;
	private ListBoxInputUtil lbInputUtil;
	private IServerService serverService;
	private IGroupService groupService;
	private IScheduleService scheduleService;

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public IAuthService getAuthService() {
		return authService;
	}

	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	
	public IScheduleService getScheduleService() {
		return scheduleService;
	}

	public void setScheduleService(IScheduleService scheduleService) {
		this.scheduleService = scheduleService;
	}

	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public IServerService getServerService() {
		return serverService;
	}

	public void setServerService(IServerService serverService) {
		this.serverService = serverService;
	}

	/**
	 * The service id comes from the request attribute ASID; the form argument is never read. With
	 * no id the command stays a new empty AuthService. The method returns null, so no view is
	 * chosen, when the record's type is not SAML (compared case-insensitively).
	 */
	public String testAuthSaml(HttpServletRequest request, HttpServletResponse httpServletResponse, AuthService form) throws CommandExecutionException{
		Map model = new HashMap();
		AuthService command =  new AuthService();
		String asId = (String) request.getAttribute("ASID");
	    if (!StringUtils.isBlank(asId)) {
	    	command = authService.getAuthService(asId, LocaleContextHolder.getLocale());
	    }
	    if (command.getType().equalsIgnoreCase("SAML")) {
	    	model = authService.testAuthService(command, LocaleContextHolder.getLocale());
	    	// The Location header and 302 status are set directly, and the same URL is also
	    	// returned as a redirect: view name. URL is the key under which testAuthService stores
	    	// the request URL.
	    	httpServletResponse.setHeader("Location", (String) model.get("URL"));
	    	httpServletResponse.setStatus(HttpServletResponse.SC_FOUND);
	    	return "redirect:"+(String) model.get("URL");
	    }
	    return null;
	}
	
	
	  /**
	   * Returns true only when the status code value contains Success, as in the SAML 2.0 URI
	   * urn:oasis:names:tc:SAML:2.0:status:Success. Any failure is printed and gives false instead
	   * of an exception: bad base64, malformed XML, a root that is not a Response, or a missing
	   * Status.
	   */
	  @SuppressWarnings("deprecation")
	public static boolean parseResponse(String samlResponse) {
	        try {
	          // Decode it with base64
	          byte[] base64DecodedResponse = Base64.decode(samlResponse);

	          // Parse the Document
	          ByteArrayInputStream is = new ByteArrayInputStream(base64DecodedResponse);

	          DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	          // Namespace awareness is required because OpenSAML chooses the unmarshaller by the
	          // element's namespace-qualified name.
	          documentBuilderFactory.setNamespaceAware(true);
	          // Reject DOCTYPE declarations to prevent external entity resolution
	          documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	          DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
	          Document document = docBuilder.parse(is);
	          
	          // Get apropriate unmarshaller
	            Element element = document.getDocumentElement();
	            // The factory comes from OpenSAML's global Configuration, so the library must be
	            // bootstrapped before this runs. Otherwise no unmarshaller is found and control
	            // ends in the catch, returning false.
	            UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
	            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
	            XMLObject responseXmlObj = unmarshaller.unmarshall(element);

	            // Doc should be a SAML response, and we can simply cast it to
	            // a SAML Response object
	            Response response = (Response) responseXmlObj;
	          
	            String statusCode = response.getStatus().getStatusCode().getValue();
	            // This is a substring test, so any status value containing Success counts, and a
	            // null value gives false.
	            return (null != statusCode && statusCode.contains("Success")) ? true : false;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return false;
	        }
	    }
	  
	public void afterPropertiesSet() throws Exception {
	}
	
	public Msger getMsger() {
		return msger;
	}
	
	

	public IGroupService getGroupService() {
		return groupService;
	}

}
