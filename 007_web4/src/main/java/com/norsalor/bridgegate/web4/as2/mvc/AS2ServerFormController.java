/*
 * Form controller for an AS2 server form whose command object is a newly constructed ConnectSite
 * on every request. referenceData exposes that command to the view under the key command, and
 * createBinder returns the base class's binder unchanged. The session manager, FTP service,
 * list-box helper, message helper and success view name are supplied through setters.
 */
package com.norsalor.bridgegate.web4.as2.mvc;

import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.ftp.svc.IFtpService;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;

public class AS2ServerFormController extends ExtAbstractMultiFormController {
	private SessionManager sessionMgr;

	private IFtpService ftpService;

	private ListBoxInputUtil lbInputUtil;

	private String successView;

	private Msger msger;

	public void afterPropertiesSet() throws Exception {

	}

	/**
	 * Registers no custom editors or field restrictions; binding follows the base class's binder
	 * as is.
	 */
	protected ServletRequestDataBinder createBinder(
												   HttpServletRequest request, Object command) throws Exception {
		ServletRequestDataBinder binder = super.createBinder(request, command);

		return binder;
	}

	/**
	 * The returned map holds only the command, under the key command, so the view reads the same
	 * object that binding fills.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> referenceData(HttpServletRequest request,
			Object command, Errors errors) throws CommandExecutionException {
		Map<String, Object> model = new HashMap<String, Object>();

		model.put("command", command);

		return model;

	}

	/**
	 * Creates a new ConnectSite each time, so no form values carry over from one request to the
	 * next.
	 */
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		ConnectSite site = new ConnectSite();

		return site;
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public IFtpService getFtpService() {
		return ftpService;
	}

	public void setFtpService(IFtpService ftpService) {
		this.ftpService = ftpService;
	}
}
