/*
 * Renders the detail table behind a chart portlet. On each render it copies the chart's saved
 * settings from the portlet preferences into a string map and adds the category and sub-category
 * values picked in the request. It asks the injected ChartService for the matching rows and passes
 * the resulting DBTable to the chart_details view. afterPropertiesSet checks the service once at
 * startup and fails initialization when it is missing.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import com.norsalor.bridgegate.db.DBTable;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.portlet.ModelAndView;
import org.springframework.web.portlet.mvc.AbstractController;

public class ChartDetailController extends AbstractController implements
		InitializingBean {
    
	// controller properties
	private ChartService chartService;

	public void afterPropertiesSet() throws Exception {
		if (chartService == null) {
			throw new IllegalArgumentException("A chartService is required");
		}
		
	}

	/**
	 * Action requests are accepted and change nothing; all work happens in the render phase.
	 */
	@Override
	public void handleActionRequestInternal(ActionRequest request,
			ActionResponse response) throws Exception {
		
	}

	@Override
	public ModelAndView handleRenderRequestInternal(RenderRequest request,
			RenderResponse response) throws Exception {
		
		Map model = new HashMap();
		
		String view = "chart/chart_details";
		
		PortletPreferences portletPreferences = request.getPreferences();
		Map<String, String> params = new HashMap<String, String>();
		
		// Preferences missing from the portlet fall back to "", so the service sees empty strings,
		// not nulls, for these keys.
		params.put("udtNmKey", portletPreferences.getValue("udtNmKey", ""));
		
		params.put("cntKey", portletPreferences.getValue("cntKey", ""));
		params.put("CNT_MD_KEY", portletPreferences.getValue("CNT_MD_KEY", ""));
		
		params.put("catKey", portletPreferences.getValue("catKey", ""));
		params.put("CAT_MD_KEY", portletPreferences.getValue("CAT_MD_KEY", ""));
		params.put("CAT_DTYPE", portletPreferences.getValue("CAT_DTYPE", ""));
		params.put("CAT_FIL", portletPreferences.getValue("CAT_FIL", ""));
		params.put("CAT_PAT", portletPreferences.getValue("CAT_PAT", ""));
		
		params.put("scatKey", portletPreferences.getValue("scatKey", ""));
		params.put("SCAT_MD_KEY", portletPreferences.getValue("SCAT_MD_KEY", ""));
		params.put("SCAT_DTYPE", portletPreferences.getValue("SCAT_DTYPE", ""));
		params.put("SCAT_FIL", portletPreferences.getValue("SCAT_FIL", ""));
		params.put("SCAT_PAT", portletPreferences.getValue("SCAT_PAT", ""));
		
		
		params.put("ADV_RESTRICT_KEY", portletPreferences.getValue("ADV_RESTRICT_KEY", ""));
		
		params.put("TXN_STATUS", portletPreferences.getValue("TXN_STATUS", ""));
		params.put("DATE_RESTRICTION", portletPreferences.getValue("DATE_RESTRICTION", ""));
		// The only preference with a non-empty default: an unset value reads as "FALSE".
		params.put("DATE_RESTRICTION_DISABLED", portletPreferences.getValue("DATE_RESTRICTION_DISABLED", "FALSE"));
		
		// Request parameters, unlike preferences, have no default and are null when the request
		// omits them.
		params.put("GROUP_VAL", request.getParameter("selCategory"));
		params.put("SUBGROUP_VAL", request.getParameter("subCategory"));
		
				
		DBTable dbTable = chartService.getChartDetails(params);
	
		model.put("METRIC_DETAILS", dbTable);
 		
		// The whole map is exposed under the single key "model", so the view finds METRIC_DETAILS
		// inside that attribute rather than at top level.
		return new ModelAndView(view, "model", model);
	}

	public void setChartService(ChartService chartService) {
		this.chartService = chartService;
	}

}
