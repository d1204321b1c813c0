/*
 * Builds a chart portlet in two phases. The action phase reads the saved chart settings from the
 * portlet preferences and fetches the chart data through ChartService. It then works out a chart
 * type key and a pixel size, and leaves them in the portlet session. It also derives a color list
 * for the data rows and saves it back to the preferences. The render phase only copies those
 * session values into the model for the view "chart/chart_view", so it shows what the last action
 * phase computed.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import com.norsalor.bridgegate.db.DBTable;

import java.awt.GradientPaint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.portlet.ModelAndView;
import org.springframework.web.portlet.mvc.AbstractController;

public class ChartViewController extends AbstractController implements InitializingBean{

	final static Logger log = Logger.getLogger(ChartViewController.class);
	
	private ChartService chartService;
	
	/**
	 * Fails at bean start-up if no ChartService was injected, rather than on the first request.
	 */
	public void afterPropertiesSet() throws Exception{
		if(chartService == null)
			throw new IllegalArgumentException("A chartService is required");
	}
	
    @Override
    public void handleActionRequestInternal(ActionRequest request, ActionResponse response) throws Exception {
    
        PortletSession session = request.getPortletSession();
        String screenSize = request.getParameter("screenSize");
        String state = request.getParameter("state");
        
        
        PortletPreferences portletPreferences = request.getPreferences();
        String errorMessage = null;
        // These three preferences together pick the chart type key further below.
        String chartBasicType = portletPreferences.getValue("typeKey", null);
        String chartPosition = portletPreferences.getValue("TYPE_POSITION", null);
        String chartEffect = portletPreferences.getValue("TYPE_EFFECT", null);
        
        // Every criteria preference is passed on with "" when unset, except
        // DATE_RESTRICTION_DISABLED, which defaults to "FALSE".
        Map<String, String> params = new HashMap<String, String>();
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
        params.put("DATE_RESTRICTION_DISABLED", portletPreferences.getValue("DATE_RESTRICTION_DISABLED", "FALSE"));
        
        DBTable dbTable = chartService.getChartCriteria(params);
        dbTable.setStnDateFmt(params.get("CAT_PAT"));
        // When the request has no screenSize, the value last stored in application scope is used.
        if(screenSize == null || screenSize.length() < 1)
            screenSize = (String)session.getAttribute("screenSize", PortletSession.APPLICATION_SCOPE);
        
        // The 350 by 350 defaults stay when there is no size, or when parseInt throws on a null or
        // non-numeric value. The catch swallows that exception. For example, screenSize "1200"
        // gives 1200 by 600 when maximized, and otherwise gives a width of 1200/3-20 = 380 and a
        // height of 330.
        int portletWidth = 350;
        int portletHeight = 350;
        try {
            if(state != null && state.equalsIgnoreCase("maximized")) {
                portletWidth = Integer.parseInt(screenSize); 
                portletHeight = Integer.parseInt(screenSize)/2;
            } else if(screenSize != null && screenSize.length() > 0) {
                portletWidth = Integer.parseInt(screenSize)/3 - 20;
                portletHeight = portletWidth - 50;
            }
        } catch (Exception e) {}
        String chartType = null;
        
        // Maps the stored type, effect and position to a renderer key. For example BAR with
        // THREE_D and HORIZONTAL gives HORIZONTALBAR3D, while BAR with any other mix gives plain
        // BAR. For XY, only NORMAL with VERTICAL gives VERTICALXYBAR. Any other basic type,
        // including null, passes through unchanged.
        if(StringUtils.equals(chartBasicType, "PIE")) {
            if(StringUtils.equals(chartEffect, "THREE_D")) {
                chartType = "PIE3D";
            } else
                chartType = "PIE";
        } else if(StringUtils.equals(chartBasicType, "BAR")) {
            if(StringUtils.equals(chartEffect, "THREE_D") && StringUtils.equals(chartPosition, "HORIZONTAL"))
                chartType = "HORIZONTALBAR3D";
            else if(StringUtils.equals(chartEffect, "THREE_D") && StringUtils.equals(chartPosition, "VERTICAL"))
                chartType = "VERTICALBAR3D";
            else if(StringUtils.equals(chartEffect, "NORMAL") && StringUtils.equals(chartPosition, "VERTICAL"))
                chartType = "VERTICALBAR";
            else if(StringUtils.equals(chartEffect, "NORMAL") && StringUtils.equals(chartPosition, "HORIZONTAL"))
                chartType = "HORIZONTALBAR";
            else
                chartType = "BAR";
        } else if(StringUtils.equals(chartBasicType, "TIMESERIES")) {
            chartType = "TIMESERIES";
        } else if(StringUtils.equals(chartBasicType, "SCATTER")) {
            chartType = "SCATTER";
        } else if(StringUtils.equals(chartBasicType, "XY")) {
            if(StringUtils.equals(chartEffect, "NORMAL") && StringUtils.equals(chartPosition, "VERTICAL"))
                chartType = "VERTICALXYBAR";
            else if(StringUtils.equals(chartEffect, "NORMAL") && StringUtils.equals(chartPosition, "HORIZONTAL"))
                chartType = "XY";
            else
                chartType = "XY";
        } else if(StringUtils.equals(chartBasicType, "AREA")) {
            chartType = "AREA";
        } else chartType = chartBasicType;
        
        // These are kept in the portlet session for the render phase to read back. The render
        // handler copies them into the model, and any that are missing come through as null.
        session.setAttribute("chartType", chartType);
        session.setAttribute("chartMetrics", dbTable);
        session.setAttribute("portletWidth", portletWidth);
        session.setAttribute("portletHeight", portletHeight);
        ChartProducer cp = new ChartProducer();
        cp.setPortletPreferences(portletPreferences);
        //Stores the color points to the preferences
        List<GradientPaint> colorPalette = cp.getColorSchemes(dbTable.getDbRows().size());
        StringBuffer sb = new StringBuffer();
        for(GradientPaint gp: colorPalette) {
            int r = gp.getColor2().getRed();
            int g = gp.getColor2().getGreen();
            int b = gp.getColor2().getBlue();
            String ckey = r + "," + g + "," + b;
            if(sb.length() > 0) 
                sb.append("~").append(ckey);
            else
                sb.append(ckey);
        }
        portletPreferences.setValue("colorPointKey", sb.toString());
        // Preferences can only be stored during the action phase; the Portlet API throws
        // IllegalStateException if store is called while rendering.
        portletPreferences.store();
    }
    
    @Override
    public ModelAndView handleRenderRequestInternal(RenderRequest request, RenderResponse response) throws Exception {
        Map model = new HashMap();
        String view = "chart/chart_view";
        
        PortletSession session = request.getPortletSession();
        model.put("chartType", session.getAttribute("chartType"));
        model.put("chartMetrics", session.getAttribute("chartMetrics"));
        model.put("portletWidth", session.getAttribute("portletWidth"));
        model.put("portletHeight", session.getAttribute("portletHeight"));
        // ERROR_MESSAGE comes from the render request attributes, not from the session, so it is
        // null unless something set it on this request.
        model.put("ERROR_MESSAGE", request.getAttribute("ERROR_MESSAGE"));
        return new ModelAndView(view, "model", model);
    }

    public ChartService getChartService() {
        return chartService;
    }

    public void setChartService(ChartService chartService) {
        this.chartService = chartService;
    }
    
}
