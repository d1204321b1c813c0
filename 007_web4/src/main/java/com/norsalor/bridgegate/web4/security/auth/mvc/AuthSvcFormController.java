/*
 * Backs the form for creating, editing, deleting and testing one AuthService through IAuthService.
 * formBackingObject loads an existing service by the ASID request attribute in edit, delete and
 * test modes, and otherwise builds a new LDAP service with blank parameters. referenceData adds
 * the service type and, in test mode, the test results to the model. The create, modify and delete
 * handlers call the matching service method, print the returned STATUS messages and show the
 * success view, or return to the form view with the error on a validation failure.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.MsgCollector;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;

public class AuthSvcFormController extends ExtAbstractMultiFormController {
	private IAuthService authService;
	private Msger msger;

	public void setMsger (Msger msger) {
		this.msger = msger;
	}
	/**
	 * @return the authService
	 */
	public IAuthService getAuthService() {
		return authService;
	}

	/**
	 * @param authService the authService to set
	 */
	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}

	protected Object formBackingObject(HttpServletRequest request) throws Exception{
		AuthService command = new AuthService();
		String mode = (String)request.getAttribute("MODE");
		String asId = (String)request.getAttribute("ASID");
		MsgCollector mc = new MsgCollector();
		try {
			// Modes are compared ignoring case; a null mode or any other value falls to the
			// new-service branch.
			if (null != mode && (mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("delete") || mode.equalsIgnoreCase("test"))) {
				// A blank ASID in a mode that needs an existing service raises a validation error,
				// which the catch below turns into Msger errors. The plain AuthService created at
				// the top is then returned.
				if (StringUtils.isBlank(asId)) {
					mc.addErr(LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()),
							"missing needed credentials to continue to access auth services");
					throw new UserInputValidationException((ArrayList)mc.getErrs());
				}
				command = authService.getAuthService(asId, LocaleContextHolder.getLocale());
			}
			else {
				// A new service is built from -1, an empty string, the type LDAP and this table,
				// which holds an empty value for each LDAP setting key.
				Hashtable<String,String> asParams = new Hashtable<String,String>();
				// ** For LDAP
				asParams.put("LDAP_HOST","");
				asParams.put("LDAP_USER","");
				asParams.put("LDAP_PASS","");
				asParams.put("LDAP_BASE_DN","");
				asParams.put("LDAP_UID_ATTRIBUTE","");
				asParams.put("LDAP_USER_PREFIX","");
				asParams.put("LDAP_USER_POSTFIX","");
				command = new AuthService(-1,"","LDAP",asParams);				
			}
		}
		catch(UserInputValidationException e) {
			// Each collected error is passed to msger with both its user message and its internal
			// message.
			for (Iterator i = e.getErrors().iterator(); i.hasNext();) {
				MsgCollector.CollectorBean cb = (MsgCollector.CollectorBean)i.next();
				msger.ERR(cb.getUMsg(), cb.getIMsg());
			}
		}
		return command;
	}

	
	/**
	 * Assign data to model here
	 */
	protected Map referenceData(HttpServletRequest request,Object object, Errors errors)
	throws CommandExecutionException {
		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");
		// In test mode the returned test result map replaces the empty model, so the type entry
		// below is added to that map.
		if ("test".equalsIgnoreCase(mode))
			model = testAuthSvc(request, (AuthService)object);
		
		if (null != object)
			model.put("_auth", ((AuthService)object).getType());
		
		return model;
	}

	/**
	 * @param request
	 * @param response
	 * @param form
	 * @param errors
	 * @return ModelAndView
	 * @throws CommandExecutionException
 	 */
	public ModelAndView createAuthSvc(HttpServletRequest request,HttpServletResponse response,
			AuthService form, BindException errors) throws CommandExecutionException{
		Map model = new HashMap();
		try {
			// The returned model's STATUS entry is a MsgCollector, and printAll outputs its
			// messages before the success view is returned.
			model = authService.saveAuthService(form, LocaleContextHolder.getLocale());
			MsgCollector mc = (MsgCollector) model.get("STATUS");
			mc.printAll();
		}
		catch(UserInputValidationException e) {
			// On a validation failure the message becomes a global error, and the form view is
			// shown again with the binding model instead of the success view.
			errors.reject(null,e.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		return new ModelAndView(this.getSuccessView());
	}
	
	/**
	 * @param request
	 * @param response
	 * @param form
	 * @param errors
	 * @return ModelAndView
	 * @throws CommandExecutionException
 	 */
	public ModelAndView modifyAuthSvc(HttpServletRequest request,HttpServletResponse response,
			AuthService form, BindException errors) throws CommandExecutionException{
		Map model = new HashMap();
		try {
		// Same flow as createAuthSvc, but through modifyAuthService.
		model = authService.modifyAuthService(form,LocaleContextHolder.getLocale());
		MsgCollector mc = (MsgCollector) model.get("STATUS");
		mc.printAll();
		}
		catch(UserInputValidationException e) {
			errors.reject(null,e.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		return new ModelAndView(this.getSuccessView());
	}

	/**
	 * @param request
	 * @param response
	 * @param form
	 * @param errors
	 * @return ModelAndView
	 * @throws CommandExecutionException
 	 */
	public ModelAndView deleteAuthSvc(HttpServletRequest request,HttpServletResponse response,
			AuthService form, BindException errors) throws CommandExecutionException{
		Map model = new HashMap();
		try {
		// Same flow as createAuthSvc, but through deleteAuthService.
		model = authService.deleteAuthService(form,LocaleContextHolder.getLocale());
		MsgCollector mc = (MsgCollector) model.get("STATUS");
		mc.printAll();
		}
		catch(UserInputValidationException e) {
			errors.reject(null,e.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		return new ModelAndView(this.getSuccessView());
	}

	
	/**
	 * The test form posted back: the form again, where referenceData (MODE test) tests the values as posted.
	 */
	public ModelAndView testAuthSvc(HttpServletRequest request,HttpServletResponse response,
			AuthService form, BindException errors) throws Exception{
		return showForm(request, errors, this.getFormView());
	}

	/**
	 * Returns a response to the test request.
	 * @param request
	 * @param form
	 * @return Map
	 * @throws CommandExecutionException
 	 */
	public Map testAuthSvc(HttpServletRequest request, AuthService form) 
	throws CommandExecutionException{
		Map model = new HashMap();
		// Runs the service test on the form as bound, for the current locale; referenceData calls
		// this in test mode.
		model = authService.testAuthService(form,LocaleContextHolder.getLocale());
		return model;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}
	
	

}
