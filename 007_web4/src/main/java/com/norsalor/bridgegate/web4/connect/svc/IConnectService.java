/*
 * Declares the connect-site operations the web layer uses, implemented by ConnectServiceImpl: a
 * single-site lookup with optional activity and tracking data, four listing overloads by user, and
 * delete and update calls that report success as a boolean.
 */
package com.norsalor.bridgegate.web4.connect.svc;

import com.norsalor.bridgegate.connect.ConnectSite;

import java.util.List;
import java.util.Map;

public interface IConnectService
{
    ConnectSite getConnectSite(String siteID, String userName, boolean includeActivity, Map<String, String> activityFilters, boolean includeTracking, Map<String, String> trackingFilters);

    /**
     * Each shorter overload supplies defaults and delegates to the next longer one in the
     * implementation.
     */
    List<ConnectSite> getConnectSitesByUser(String userName);

    List<ConnectSite> getConnectSitesByUser(String userName, boolean includeTracking, Map<String, String> connectSiteFilters);

    List<ConnectSite> getConnectSitesByUser(String userName, boolean includeStats, boolean includeTracking, Map<String, String> connectSiteFilters, boolean useUserSiteIDList);

    List<ConnectSite> getConnectSitesByUser(String userName, boolean includeStats, boolean includeTracking, Map<String, String> connectSiteFilters, boolean useUserSiteIDList, String[] users);

    boolean deleteConnectSite(String siteID, String userName);

    boolean updateConnectSite(ConnectSite site);
}
