/*
 * Runs a multi-page portlet wizard that edits one chart's settings. formBackingObject builds a
 * Chart command from the stored portlet preferences. referenceData supplies each page's lookup
 * lists from ChartService, and validatePage checks each page with the ChartValidator.
 * processFinish writes the settings back to the preferences, stores them, and hands the same
 * request to the view controller. The preference keys read in formBackingObject and written in
 * processFinish must stay identical, or saved settings will not reload.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.portlet.ModelAndView;
import org.springframework.web.portlet.bind.PortletRequestDataBinder;
import org.springframework.web.portlet.mvc.AbstractWizardFormController;

public class ChartSaveController extends AbstractWizardFormController {

	static final Logger log = Logger.getLogger(ChartSaveController.class);

	private ChartService chartService;
	private ChartViewController chartViewController;

	/**
	 * Fails bean initialization when no chartService was injected, because referenceData calls it
	 * on pages 1 and 2; chartViewController is not checked here.
	 */
	public void afterPropertiesSet() throws Exception {
		if (this.chartService == null)
			throw new IllegalArgumentException("A chartService is required");
	}

	protected void processFinish(ActionRequest request, ActionResponse response, Object command,
			BindException errors) throws Exception {
		Chart chart = (Chart) command;

		// Each key written here is read back under the same name in formBackingObject.
		PortletPreferences portletPreferences = request.getPreferences();
		portletPreferences.setValue("typeKey", chart.getChartType());
		portletPreferences.setValue("TYPE_POSITION", chart.getChartPosition());
		portletPreferences.setValue("TYPE_EFFECT", chart.getChartEffect());
		
		portletPreferences.setValue("udtNmKey", chart.getChartCriteriaKey().getTblNm());
		portletPreferences.setValue("cntKey", chart.getChartCriteriaKey().getCount());
		portletPreferences.setValue("CNT_MD_KEY", chart.getChartCriteriaKey().getCountMD());

		portletPreferences.setValue("catKey",
				chart.getChartCriteriaKey().getCategory());
		portletPreferences.setValue("CAT_MD_KEY", chart.getChartCriteriaKey().getCatMD());
		portletPreferences.setValue("CAT_DTYPE", chart.getChartCriteriaKey().getCatDType());
		portletPreferences.setValue("CAT_FIL", chart.getChartCriteriaKey().getCatFilter());
		portletPreferences.setValue("CAT_PAT", chart.getChartCriteriaKey().getCatPattern());

		portletPreferences.setValue("scatKey",
				chart.getChartCriteriaKey().getSubCategory());

		portletPreferences.setValue("SCAT_MD_KEY", chart.getChartCriteriaKey().getSubCatMD());
		portletPreferences.setValue("SCAT_DTYPE", chart.getChartCriteriaKey().getSubCatDType());
		portletPreferences.setValue("SCAT_FIL", chart.getChartCriteriaKey().getSubCatFilter());
		portletPreferences.setValue("SCAT_PAT", chart.getChartCriteriaKey().getSubCatPattern());

		portletPreferences.setValue("accountName", chart.getChartCriteriaKey()
				.getDepotAccNm());
		portletPreferences.setValue("DATA_DEPOT", chart.getChartCriteriaKey().getDepotNm());

		// Written as a single string, while formBackingObject splits the stored value into
		// ChartRestrictionKey entries.
		portletPreferences.setValue("ADV_RESTRICT_KEY",
				chart.getChartCriteriaKey().getAdvRestrictions());
		portletPreferences.setValue("TXN_STATUS", chart.getChartCriteriaKey()
				.getTxnStatus());

		portletPreferences.setValue("DATE_RESTRICTION", chart.getChartCriteriaKey().getDateRestriction());
		// Stored as the text "true" or "false"; formBackingObject parses it with
		// Boolean.parseBoolean and turns it into "DISABLED" or "ENABLED".
		portletPreferences.setValue("DATE_RESTRICTION_DISABLED",
				Boolean.toString(chart.getChartCriteriaKey().disableDateRestriction()));
		// Persists all the setValue calls above together; without store the portlet API does not
		// keep them past this request.
		portletPreferences.store();

		// The view controller's action handling runs only after the preferences are stored, with
		// the same request and response; the mode and render parameter set below then select the
		// "chartview" render.
		chartViewController.handleActionRequestInternal(request, response);

		response.setPortletMode(PortletMode.VIEW);
		response.setRenderParameter("action", "chartview");
	}

	/**
	 * Cancelling leaves the stored preferences untouched.
	 */
	protected void processCancel(ActionRequest request, ActionResponse response, Object command, BindException errors)
			throws Exception {
	}

	/**
	 * This controller uses one wizard step for each property group we want
	 * users to edit. When users finish the wizard, we do the binding, validate
	 * all property groups (to ensure cross-group constraints still apply), and
	 * store the results.
	 */
	protected void validatePage(Object command, Errors errors, int page, boolean finish) {
		Chart chart = (Chart) command;
		ChartValidator validator = (ChartValidator) getValidator();

		// Page indexes 0 to 2 each have their own validator method; any other page gets no
		// per-page check.
		switch (page) {
		case 0:
			validator.validateWiz1(chart, errors);
			break;
		case 1:
			validator.validateWiz2(chart, errors);
			break;
		case 2:
			validator.validateWiz3(chart, errors);
			break;
		default:
			// no validation
			break;
		}

		// On finish the whole command is validated again, so rules that span pages are checked
		// even if earlier pages passed alone.
		if (finish) {
			validator.validate(command, errors);
		}
	}

	/**
	 * Gives an empty view, since processFinish has already set the portlet mode and the "action"
	 * render parameter.
	 */
	protected ModelAndView renderFinish(RenderRequest renderRequest, RenderResponse renderResponse, Object object,
			BindException bindException) throws Exception {
		return new ModelAndView();
	}

	protected Map referenceData(PortletRequest request, Object command, Errors errors, int page) throws Exception {

		Map dataMap = new HashMap();
		Chart chart = (Chart) command;

		// The portlet id comes from the "responseId" request parameter, which is read again on
		// every page render.
		String responseId = request.getParameter("responseId");
		chart.setPortletId(responseId);
		
		PortletSession session = request.getPortletSession();
		// The user id is split on "::" and its third part is taken as the account name, so
		// "x::y::acct" gives "acct". With fewer than three parts the stack trace is printed and
		// ACCOUNT_NAME is null.
		HashMap _sessionUser = (HashMap) session.getAttribute("javax.portlet.userinfo");
		String _userKey = (String) _sessionUser.get("light_portal_user_id");
		String[] _data = _userKey.split("::");
		String _accName = null;
		try{
			_accName = _data[2];
		}catch(ArrayIndexOutOfBoundsException aob){
			aob.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("ACCOUNT_NAME", _accName);
		params.put("DEPOT_NM", chart.getChartCriteriaKey().getDepotNm());
		params.put("chartType", chart.getChartType());
		
		// Adds one blank restriction when the list is empty, so the list holds at least one entry
		// whenever a page is rendered.
		if( chart.getChartCriteriaKey().getChartRestricts().size() < 1){
	       	chart.getChartCriteriaKey().getChartRestricts().add(new ChartRestrictionKey());
		}

		// Page 1 loads the list of data depots and page 2 loads the depot's fields; other pages
		// add nothing to dataMap.
		switch (page) {
		case 0:
			params.put("chartEffect", chart.getChartEffect());
			params.put("chartPosition", chart.getChartPosition());

			break;
		case 1:
			dataMap.put("DATA_DEPOTS", chartService.getAllUserDefinedTables(params));
			break;
		case 2:
			dataMap.put("DD_FIELDS", chartService.getUDTFields(params));
			break;

		}

		return dataMap;

	}

	/**
	 * Adds nothing beyond the base class binder setup.
	 */
	@Override
	protected void initBinder(PortletRequest request, PortletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
	}

	/**
	 * Create a default instance and initialize it with values from the user's
	 * preferences.
	 */
	protected Object formBackingObject(PortletRequest request) throws Exception {

		Chart command = new Chart();

		PortletPreferences portletPreferences = request.getPreferences();

		// Every preference read with a null default leaves its field null when it was never saved.
		command.setChartType(portletPreferences.getValue("typeKey", null));
		command.setChartPosition(portletPreferences.getValue("TYPE_POSITION", null));
		command.setChartEffect(portletPreferences.getValue("TYPE_EFFECT", null));
		
		command.getChartCriteriaKey().setTblNm(
				portletPreferences.getValue("udtNmKey", null));
		command.getChartCriteriaKey().setDepotNm(portletPreferences.getValue("DATA_DEPOT", null));
		command.getChartCriteriaKey().setDepotAccNm(
				portletPreferences.getValue("accountName", null));
		command.getChartCriteriaKey().setTxnStatus(
				portletPreferences.getValue("TXN_STATUS", null));

		command.getChartCriteriaKey()
				.setCount(portletPreferences.getValue("cntKey", null));
		command.getChartCriteriaKey().setCountMD(portletPreferences.getValue("CNT_MD_KEY", null));
		
		command.getChartCriteriaKey().setCategory(
				portletPreferences.getValue("catKey", null));
		
		command.getChartCriteriaKey().setCatMD(portletPreferences.getValue("CAT_MD_KEY", null));
		command.getChartCriteriaKey().setCatDType(portletPreferences.getValue("CAT_DTYPE", null));
		command.getChartCriteriaKey().setCatFilter(portletPreferences.getValue("CAT_FIL", null));
		command.getChartCriteriaKey().setCatPattern(portletPreferences.getValue("CAT_PAT", null));
		// Patterns are saved as one space-separated string, so "A B" becomes ["A", "B"]; a blank
		// pattern leaves the array unset.
		if(!StringUtils.isBlank(command.getChartCriteriaKey().getCatPattern())){
			command.getChartCriteriaKey().setCatPatterns(command.getChartCriteriaKey().getCatPattern().split(" "));
		}

		command.getChartCriteriaKey().setSubCategory(
				portletPreferences.getValue("scatKey", null));
		
		command.getChartCriteriaKey().setSubCatMD(portletPreferences.getValue("SCAT_MD_KEY", null));
		command.getChartCriteriaKey().setSubCatDType(portletPreferences.getValue("SCAT_DTYPE", null));
		command.getChartCriteriaKey().setSubCatFilter(portletPreferences.getValue("SCAT_FIL", null));
		command.getChartCriteriaKey().setSubCatPattern(portletPreferences.getValue("SCAT_PAT", null));
		if(!StringUtils.isBlank(command.getChartCriteriaKey().getSubCatPattern())){
			command.getChartCriteriaKey().setSubCatPatterns(command.getChartCriteriaKey().getSubCatPattern().split(" "));
		}
		
		// An empty default means no advanced restrictions. Groups are split on the ASCII group
		// separator and fields on the unit separator. A group needs at least four fields, and a
		// missing fifth field becomes "". For example, four fields field, op, type, v1 make one
		// restriction with an empty second value. Groups with fewer than four fields are skipped.
		String advRestricts = portletPreferences.getValue("ADV_RESTRICT_KEY", "");
		if (!StringUtils.isBlank(advRestricts)) {
			command.getChartCriteriaKey().setHasAdvRestrictions(true);
			// restriction groups are separated by \u001d, their fields by \u001f
			String[] groups = advRestricts.split("\u001d");
			for (String group : groups) {
				String[] fields = group.split("\u001f");
				if(fields.length >= 4){
					ChartRestrictionKey crk = new ChartRestrictionKey();
					crk.setField(fields[0]);
					crk.setFilter(fields[1]);
					crk.setDataType(fields[2]);
					crk.setAdvRestrictFld1(fields[3]);
					crk.setAdvRestrictFld2( (fields.length > 4) ? fields[4] : "");
					command.getChartCriteriaKey().getChartRestricts().add(crk);
				}
			}
		}

		// The date restriction defaults to "1" when unset. The disabled flag defaults to "FALSE",
		// which parses to false and so gives "ENABLED".
		command.getChartCriteriaKey().setDateRestriction(portletPreferences.getValue("DATE_RESTRICTION", "1"));
		boolean dateRestrictionDisabled = Boolean.parseBoolean(portletPreferences.getValue(
				"DATE_RESTRICTION_DISABLED", "FALSE"));
		command.getChartCriteriaKey().setDateRestrictionDisabled( (dateRestrictionDisabled) ? "DISABLED" : "ENABLED" );
		

		return command;
	}

	/**
	 * No view is returned for an invalid submission; handleInvalidSubmit below sets the render
	 * parameter instead.
	 */
	protected ModelAndView renderInvalidSubmit(RenderRequest request, RenderResponse response) throws Exception {
		return null;
	}

	/**
	 * Called by the wizard base class when a submission cannot be matched to a form in progress;
	 * it routes the render back to "chartadd".
	 */
	protected void handleInvalidSubmit(ActionRequest request, ActionResponse response) throws Exception {
		response.setRenderParameter("action", "chartadd");
	}

	public void setChartService(ChartService chartService) {
		this.chartService = chartService;
	}

	public ChartViewController getChartViewController() {
		return chartViewController;
	}

	public void setChartViewController(ChartViewController chartViewController) {
		this.chartViewController = chartViewController;
	}
}
