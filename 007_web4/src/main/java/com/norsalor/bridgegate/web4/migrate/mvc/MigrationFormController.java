/*
 * Runs the last step of a migration wizard. The form model comes from the session, or is a new
 * model seeded from the MIGRATION_URL cookie. On submit, the comma-separated trading partner and
 * account key ids are turned into lists and the login is checked against the migration URL. Then
 * the migration service runs each selected category in a fixed order, and each result map is
 * merged into one view model while a ProgressListener reports the steps. After a successful run
 * the URL is kept in a cookie, a user event is logged, and the session model is removed.
 */
package com.norsalor.bridgegate.web4.migrate.mvc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.migrate.models.MigrationModel;
import com.norsalor.bridgegate.web4.migrate.svc.IMigrationService;
import com.norsalor.bridgegate.web4.multipart.ProgressListener;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

/**
 * Its collaborators are supplied through setters. The session manager and migration service must
 * be set before any request is handled.
 */
public class MigrationFormController extends ExtAbstractMultiFormController {

	private IMigrationService migrationService;
	private IWorkFlowService wfService;

	private SessionManager sessionMgr;
	private ListBoxInputUtil lbInputUtil;
	/**
	 * Overrides the base class view name and is the view shown after a completed migration.
	 */
	private String successView;

	private Msger msger;

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	@Override
	public String getSuccessView() {
		return successView;
	}

	@Override
	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IWorkFlowService getWfService() {
		return wfService;
	}

	public void setWfService(IWorkFlowService wfService) {
		this.wfService = wfService;
	}

	

	public IMigrationService getMigrationService() {
		return migrationService;
	}

	public void setMigrationService(IMigrationService migrationService) {
		this.migrationService = migrationService;
	}

	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// the wizard's model (_command), which its steps fill in, binds what the last step posts
		MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");

		// The view receives the request attribute MODE with the value WIZ0.
		request.setAttribute("MODE", "WIZ0");
		
		// The cookie is read only when the session holds no model, so a wizard already in progress
		// keeps the URL it has.
		Cookie cookie = WebUtils.getCookie(request, "MIGRATION_URL");
		if(command == null){
			command = new MigrationModel();
			if(cookie != null){
				command.setMigrationUrl(cookie.getValue());
			}
		}
		

		// Sets the locale from the session so that localized text for this request uses the user's
		// language.
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		return command;
	}

	/**
	 * No reference data is added; the returned map is always empty.
	 */
	protected Map referenceData(HttpServletRequest request, Object object,
			Errors errors) throws Exception {
		Map model = new HashMap();

		return model;
	}

	public ModelAndView migrateWfs(HttpServletRequest request,
			HttpServletResponse response, MigrationModel form,
			BindException errors) throws Exception {
		
		// Trims stray commas before splitting. For example, ",a,b," loses all trailing commas to
		// give ",a,b", then its one leading comma to give "a,b", which becomes the list [a, b].
		// Blank input leaves both the string and the list as the form already had them.
		String tpValues = form.getTradingPartnerIds();
		if (StringUtils.isNotBlank(tpValues)) {
			tpValues = StringUtils.stripEnd(tpValues, ",");
			if (tpValues.startsWith(",")) {
				tpValues = tpValues.substring(1);
			}
			form.setTradingPartnerIds(tpValues);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(tpValues
					.split(",")));
			form.setTradingPartnersList(list);
		}

		// Account key ids are trimmed and split the same way as the trading partner ids above.
		String akValues = form.getAccountKeysIds();
		if (StringUtils.isNotBlank(akValues)) {
			akValues = StringUtils.stripEnd(akValues, ",");
			if (akValues.startsWith(",")) {
				akValues = akValues.substring(1);
			}
			form.setAccountKeysIds(akValues);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(akValues
					.split(",")));
			form.setAccountKeysList(list);
		}
						
		// The session's account option is passed to the trading partner and account key migrations
		// and to the event log.
		String sessAccountId = (String) sessionMgr.getAccountOption(request);
		User _sessionUser = (User) sessionMgr.getUser(request);
		
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		
		// If the credentials fail for this URL, the form view is shown again with no model and no
		// cookie, and nothing is migrated.
		boolean valid = migrationService.verifyLogin(form.getMigrationUrl(), form.getUserName(), form.getPassword(), LocaleContextHolder.getLocale());
		
		if(valid == false){
			return new ModelAndView(getFormView());
		}
		

		// The URL is remembered only after a successful login. 31536000 seconds is 365 days.
		Cookie cookie = new Cookie("MIGRATION_URL", form.getMigrationUrl());
		cookie.setMaxAge(31536000);
		response.addCookie(cookie);
		
		
		ProgressListener listener = new ProgressListener(request, 30l);
		listener.startNoBytes(7);
		

		// Results from every step go into this one map, so a key returned by a later step replaces
		// the same key from an earlier one.
		Map model = new HashMap();
		
		
			
			// The workflow migration gets the listener itself and reports its own progress. The
			// other steps are wrapped here in startStepNoBytes and endStep.
			if(form.isMigWfs()){  
				model.putAll(migrationService.migrateWfs(form, listener, LocaleContextHolder.getLocale()));
			}

			// Data connections run only when the request carries at least one dcSelect value. The
			// raw request is passed on so the service can read those selections.
			if(form.isMigDataConns() && request.getParameterValues("dcSelect") != null && request.getParameterValues("dcSelect").length > 0){ 
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_DATAFLO_CONN"));
				model.putAll(migrationService.migrateDataConns(form, request, LocaleContextHolder.getLocale()));
				listener.endStep(LocalizedText.getLocalizedString("MIGRATE_DATAFLO_CONN") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}
			
			if(form.isMigCharMaps()){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_CHAR_MAPPINGS"));
				Map charMap = migrationService.getCharMapsToMigrate(form, LocaleContextHolder.getLocale());
				// GET_CHAR_MAP_EVENTS is copied even when it is absent, which puts a null value in
				// the model. Mappings are migrated only if the returned map has entries.
				model.put("GET_CHAR_MAP_EVENTS", charMap.get("GET_CHAR_MAP_EVENTS"));
				if (charMap.isEmpty() == false) {
					model.putAll(migrationService.migrateCharMaps(form, charMap, LocaleContextHolder.getLocale()));
				}
				listener.endStep(LocalizedText.getLocalizedString("MIGRATE_CHAR_MAPPINGS") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}

			// Schedules, calendars and depots each run only when their flag is set and their list
			// is non-null and non-empty.
			if(form.isMigScheds() && form.getSchedulesList() != null && form.getSchedulesList().size() > 0){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_SCHEDS"));
				model.putAll(migrationService.migrateScheds(form, LocaleContextHolder.getLocale()));
				listener.endStep(LocalizedText.getLocalizedString("MIGRATE_SCHEDS") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}
			if(form.isMigCals() && form.getCalendarsList() != null && form.getCalendarsList().size() > 0){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_CALS"));
				model.putAll(migrationService.migrateCalendars(form, LocaleContextHolder.getLocale()));
				listener.endStep(LocalizedText.getLocalizedString("MIGRATE_CALS") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}
			if(form.isMigDepots() && form.getDepotsList() != null && form.getDepotsList().size() > 0){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_DEPOTS"));
				model.putAll(migrationService.migrateDepots(form, LocaleContextHolder.getLocale()));
				listener.endStep(LocalizedText.getLocalizedString("MIGRATE_DEPOTS") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}
			
			
			// Uses the lists built at the top of this method, so blank id strings skip this step
			// unless the form already held a list.
			if(form.isMigTradingPartners() && form.getTradingPartnersList() != null && form.getTradingPartnersList().size() > 0){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIG_TRADING_PARTNER"));
				model.putAll(migrationService.migrateTradingPartners(form, sessAccountId, LocaleContextHolder.getLocale()));
				listener.endStep(LocalizedText.getLocalizedString("MIG_TRADING_PARTNER") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}
			if(form.isMigAccountKeys() && form.getAccountKeysList() != null && form.getAccountKeysList().size() > 0){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIG_ACCOUNT_KEYS"));
				model.putAll(migrationService.migrateAccountKeys(form, sessAccountId, LocaleContextHolder.getLocale()));
				listener.endStep(LocalizedText.getLocalizedString("MIG_ACCOUNT_KEYS") + " " + LocalizedText.getLocalizedString("COMPLETE"));
			}
			// Closes progress reporting after the last step.
			listener.finishNoBytes();
			// The "ALL" account option is logged as an empty account id.
			if (StringUtils.equals(sessAccountId, "ALL"))
				sessAccountId = "";
			migrationService.logUserEvent(sessAccountId, _sessionUser, "migrate_hist", LocaleContextHolder.getLocale());
			msger.INFO(LocalizedText.getLocalizedString("MIG_COMPLETED", LocaleContextHolder.getLocale()), "Success. migration completed. ");
			// The success view gets the submitted form back under COMMAND_OBJECT.
			model.put("COMMAND_OBJECT", form);

			// Dropping the session model makes the next formBackingObject call start a new model.
			// Because this happens only on success, a failed login keeps the wizard's state.
			request.getSession().removeAttribute("_command");
			return new ModelAndView(getSuccessView(), model);

	}


	/**
	 * No checks or setup run once the properties are set.
	 */
	public void afterPropertiesSet() throws Exception {
		
	}
	
	
	
}
