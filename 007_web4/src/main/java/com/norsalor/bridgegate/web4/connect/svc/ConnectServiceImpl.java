/*
 * Wraps the shared BridgegatePersister singleton with web-facing calls to load, list, delete and
 * update connect sites. Every method catches any exception, prints its stack trace and returns
 * null or false instead of throwing. Delete first loads the site through getConnectSite, so the
 * deletion works on the object the persister returned rather than one built from the raw id.
 */
package com.norsalor.bridgegate.web4.connect.svc;

import com.norsalor.bridgegate.connect.ConnectSite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectServiceImpl implements IConnectService
{
    public ConnectServiceImpl()
    {
    }

    /**
     * With a null siteID the caller gets the fresh empty object built here; if parsing the id or
     * the persister call threw, null is returned.
     */
    public ConnectSite getConnectSite(String siteID, String userName, boolean includeActivity, Map<String, String> activityFilters, boolean includeTracking, Map<String, String> trackingFilters)
    {
        ConnectSite site = new ConnectSite();

        try
        {
            if (siteID != null)
            {
                // Long.valueOf throws NumberFormatException for a non-numeric id such as "abc",
                // which lands in the catch below and yields null.
                site.setSiteId(Long.valueOf(siteID));
                site.setUsername(userName);
                // The object sent holds only the id and user name; the persister's returned object
                // replaces it, so the caller sees whatever the persister filled in.
                site = com.norsalor.bridgegate.db.BridgegatePersister.getInstance().getOrCreateSite(site, includeActivity, activityFilters, includeTracking, trackingFilters);
            }
        }
        catch(Exception e)
        {
            site = null;
            e.printStackTrace();
        }

        return site;
    }

    public List<ConnectSite> getConnectSitesByUser(String userName)
    {
        // Chains through the overloads: includeTracking false, no filters, then includeStats true,
        // useUserSiteIDList false and users null.
        return getConnectSitesByUser(userName, false, null);
    }

    public List<ConnectSite> getConnectSitesByUser(String userName, boolean includeTracking, Map<String, String> connectSiteFilters)
    {
        return getConnectSitesByUser(userName, true, includeTracking, connectSiteFilters, false);
    }

    public List<ConnectSite> getConnectSitesByUser(String userName, boolean includeStats, boolean includeTracking, Map<String, String> connectSiteFilters, boolean useUserSiteIDList)
    {
        return getConnectSitesByUser(userName, includeStats, includeTracking, connectSiteFilters, useUserSiteIDList, null);
    }

    public List<ConnectSite> getConnectSitesByUser(String userName, boolean includeStats, boolean includeTracking, Map<String, String> connectSiteFilters, boolean useUserSiteIDList, String[] users)
    {
        // Stays null if the persister throws, so callers must tell null (failure) apart from an
        // empty list.
        List<ConnectSite> siteListing = null;

        try
        {
            siteListing = com.norsalor.bridgegate.db.BridgegatePersister.getInstance().getSitesByUser(userName, includeStats, includeTracking, connectSiteFilters, useUserSiteIDList, users);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return siteListing;
    }

    public boolean deleteConnectSite(String siteID, String userName)
    {
        boolean success = false;

        try
        {
            if (siteID != null)
            {
                // Loads with activity and tracking off and empty filter maps, since only the site
                // identity is needed for the delete.
                ConnectSite site = getConnectSite(siteID, userName, false, new HashMap<String, String>(), false, new HashMap<String, String>());
                // getConnectSite returns null when the lookup threw, in which case nothing is
                // deleted.
                if (site != null)
                {
                    success = com.norsalor.bridgegate.db.BridgegatePersister.getInstance().deleteSite(site);
                }
            }
        }
        catch(Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    public boolean updateConnectSite(ConnectSite site)
    {
        // Starts true, so a null site is reported as a successful update without reaching the
        // persister.
        boolean success = true;

        try
        {
            if (site != null)
            {
                // The update counts as successful only when the value returned by updateSite is
                // empty.
                success = com.norsalor.bridgegate.db.BridgegatePersister.getInstance().updateSite(site, false).isEmpty();
            }
        }
        catch(Exception e)
        {
            success = false;
            e.printStackTrace();
        }

        return success;
    }


}
