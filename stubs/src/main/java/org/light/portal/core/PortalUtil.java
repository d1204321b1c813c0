/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): PortalUtil records
 * the portal user of the session, which LightGenericPortlet reads back.
 */
package org.light.portal.core;

import javax.servlet.http.HttpServletRequest;

public class PortalUtil {

    public static final String USER = "org.light.portal.user";

    public static void setUser(HttpServletRequest request, String userKey) {
        request.getSession(true).setAttribute(USER, userKey);
    }
}
