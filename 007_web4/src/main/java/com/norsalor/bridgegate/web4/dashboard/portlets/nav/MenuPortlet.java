/*
 * Renders the navigation menu: works out the column count from the current tab's comma-separated
 * widths, builds once per session the user's portlet references tagged "default", and hands both
 * to the menu JSP through request and session attributes.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.nav;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.light.portal.core.entity.PortalTab;
import org.light.portal.core.entity.PortletObjectRef;
import org.light.portlet.core.impl.LightGenericPortlet;

public class MenuPortlet extends LightGenericPortlet {

	@Override
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
		super.processAction(request, response);
	}
	
	@Override
	protected void doView(RenderRequest request,
			RenderResponse response) throws PortletException, IOException{
		PortalTab portalTab = this.getPortalTab(request);
		// Defaults apply when there is no tab: three columns. With a tab, the count is the number
		// of comma-separated parts, so "250,500" gives 2.
		String widths = "300,300,300";
		int columns = 3;

		if (portalTab != null){
			widths = portalTab.getWidths();
			String[] widthArray = widths.split(",");
			columns = widthArray.length;
		}
		request.setAttribute("columns", columns);

		// The list is cached in the session at application scope and built only on the first render; later
		// tag changes are not picked up until the session attribute is replaced.
		List<PortletObjectRef> defaultLists = (List<PortletObjectRef>)request.getPortletSession().getAttribute("defaultLists",PortletSession.APPLICATION_SCOPE);
		if (defaultLists == null){
			
			// Loads every portlet reference of the current user and keeps only those whose tag is
			// exactly "default", in the service's order.
			List<PortletObjectRef> list = this.getPortalService(request).getPortletRefsByUser(this.getUserId(request));
			defaultLists = new ArrayList<PortletObjectRef>();
			for(PortletObjectRef ref : list){
				if (ref.getTag().equals("default")){
					defaultLists.add(ref);
				}
			}
			request.getPortletSession().setAttribute("defaultLists", defaultLists, PortletSession.APPLICATION_SCOPE);
		}
		
		// The JSP reads "columns" from the request and "defaultLists" from the session, so both
		// must be set before this include.
		this.getPortletContext().getRequestDispatcher(
				"/WEB-INF/portlets/nav/menuPortletView.jsp").include(request,
				response);
	}

}
