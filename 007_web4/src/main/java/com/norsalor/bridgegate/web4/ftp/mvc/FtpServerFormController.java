/*
 * Form controller for editing FTP server settings. Each request starts from a new, empty
 * ConnectSite as the form object. Request parameters are bound onto it through the parent's
 * binder, and referenceData exposes the bound object to the view under "command". The success view
 * and the collaborators are injected through setters.
 */
package com.norsalor.bridgegate.web4.ftp.mvc;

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

/**
 * Form controller for FTP server settings, backed by a ConnectSite.
 * 
 */
public class FtpServerFormController extends ExtAbstractMultiFormController {
	
    private SessionManager sessionMgr;

    private IFtpService ftpService;

    private ListBoxInputUtil lbInputUtil;
    
    /**
     * The view name returned by the overriding getSuccessView below.
     */
    private String successView;
    private Msger msger;

    /**
     * Initialization hook with no setup; nothing is checked after the properties are injected.
     */
    public void afterPropertiesSet() throws Exception {

    }

    @Override
    protected ServletRequestDataBinder createBinder(
            HttpServletRequest request, Object command) throws Exception {
        // No property editors are registered here, so ConnectSite fields are bound with whatever
        // the parent's binder provides.
        ServletRequestDataBinder binder = super.createBinder(request, command);
        return binder;
    }

    protected Map<String, Object> referenceData(HttpServletRequest request,
            Object command, Errors errors) throws CommandExecutionException {

        // The reference model holds only the form object; the request and the validation errors
        // are not read.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("command", command);
        return model;
    }

    protected Object formBackingObject(HttpServletRequest request)
            throws Exception {
    	// A new ConnectSite on every call, so no stored server settings are preloaded into the
    	// form.
    	ConnectSite site = new ConnectSite();
        return site;
    }
    
    /**
     * @return Returns the successView.
     */
    @Override
    public String getSuccessView() {
        return successView;
    }

    /**
     * @param successView The successView to set.
     */
    @Override
    public void setSuccessView(String successView) {
        this.successView = successView;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    /**
     * @param sessionMgr The sessionMgr to set.
     */
    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    /**
     * @return Returns the lbInputUtil.
     */
    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    /**
     * @param lbInputUtil The lbInputUtil to set.
     */
    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }



    /**
     * @return Returns the msger.
     */
    public Msger getMsger() {
        return msger;
    }

    /**
     * @param msger The msger to set.
     */
    public void setMsger(Msger msger) {
        this.msger = msger;
    }

	/**
	 * @return the ftpService
	 */
	public IFtpService getFtpService() {
		return ftpService;
	}

	/**
	 * @param ftpService the ftpService to set
	 */
	public void setFtpService(IFtpService ftpService) {
		this.ftpService = ftpService;
	}

}
