/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): the base of its
 * portlets, giving each request its portal user, tab, portlet and the portal's store.
 */
package org.light.portlet.core.impl;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.light.portal.core.PortalService;
import org.light.portal.core.PortalUtil;
import org.light.portal.core.entity.PortalTab;
import org.light.portal.core.entity.PortletObject;

public class LightGenericPortlet extends GenericPortlet {

    /** Nothing to do by default; portlets with actions override it. */
    @Override
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
    }

    protected String getUserId(PortletRequest request) {
        Object user = request.getPortletSession(true).getAttribute(PortalUtil.USER, PortletSession.APPLICATION_SCOPE);
        return user != null ? user.toString() : request.getRemoteUser();
    }

    /** The tab named by the request's "tabId" parameter (0 when none), with three columns. */
    protected PortalTab getPortalTab(PortletRequest request) {
        return new PortalTab(longParameter(request, "tabId"), "300,300,300");
    }

    /** The portlet named by the request's "portletId" parameter (0 when none). */
    protected PortletObject getPortlet(PortletRequest request) {
        return getPortalService(request).getPortlet(longParameter(request, "portletId"));
    }

    protected PortalService getPortalService(PortletRequest request) {
        return PortalService.getInstance();
    }

    private static long longParameter(PortletRequest request, String name) {
        try {
            return Long.parseLong(request.getParameter(name));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
