/*
 * Runs as a Tiles component controller on each page render and copies values the views read into
 * request and session attributes. It pulls the logged-in user from SessionManager, product type
 * and connect status from BridgeGateController, migration progress, a service-pack alert, and
 * current and previous page URIs. On four cloud login and landing URIs it also loads branding
 * through CloudServiceImpl into the session. Nothing is returned; the views depend only on these
 * attribute names.
 */
package com.norsalor.bridgegate.web4.control.tiles;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.support.ServicePack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.tiles.ComponentContext;
import org.springframework.web.servlet.view.tiles.ComponentControllerSupport;

public class GlobalTilesController extends ComponentControllerSupport
{
    /**
     * May be injected; if not, doPerform creates one and keeps it on this instance, so later
     * requests reuse it.
     */
    private SessionManager sessionMgr;

    public SessionManager getSessionMgr()
    {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr)
    {
        this.sessionMgr = sessionMgr;
    }

    protected void doPerform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        //fall back to a fresh SessionManager when none has been set
        if (null == sessionMgr)
        {
            sessionMgr = new SessionManager();
        }

        // Null when no one is logged in; the alert and user blocks below check for that.
        User user = (User) sessionMgr.getUser(request);

        BridgeGateController bc = BridgeGateController.getInstance();

        if(bc != null) {
        	request.setAttribute("PRODUCT_TYPE", bc.productBrandType);
        }
        
        // isConnectActive is static but is only consulted when a controller instance exists;
        // otherwise the flag is false.
        request.setAttribute("isConnectActive", bc !=null?BridgeGateController.isConnectActive():false);

        //lets set the "Still Migrating" message if its still migrating.
        boolean isSchemaMigratorUtilFinished = SchemaMigratorUtil.isMigrationFinished();
        // The migration message is shown only on URIs containing "ops/txn" in any letter case, and
        // only while migration is unfinished.
        if (!isSchemaMigratorUtilFinished && request.getRequestURI() != null && request.getRequestURI().toLowerCase().contains("ops/txn"))
        {
            request.setAttribute("displayStillMigrating", true);
            String stillMigratingMessage = SchemaMigratorUtil.getMigrationStatus();
            // The status is split on "<br>" and empty pieces are dropped, so "a<br><br>b" gives
            // ["a", "", "b"] and then the list [a, b].
            String[] stillMigratingMessageArr = stillMigratingMessage.split("<br>");
            List<String> lst = new ArrayList<String>(1);
            for (String s : stillMigratingMessageArr)
            {
                if (s != null && s.length() > 0)
                {
                    lst.add(s);
                }
            }
            request.setAttribute("stillMigratingMessages", lst);

        }

        //spAlert
        String spAlert = "";
        if (sessionMgr.getLatestServicePack(request) != null)
        {
            ServicePack latest = sessionMgr.getLatestServicePack(request);
            // The alert appears only when the latest service pack is newer than the running
            // version; logged-in users get a link to the updates page, others a plain span.
            if (latest.newerThan(Version.getVersionInfo()))
            {
                if (user != null)
                {
                    spAlert = "<a style=\"color:red;font-weight:bold;white-space: nowrap;overflow: hidden;\" href=\"/bridgegate/support/updates/updates\" >" + LocalizedText.getLocalizedString("LATEST_SVC_PACK_ALERT") + "</a>&nbsp;&nbsp;";
                }
                else
                    spAlert = "<span style=\"color:red;font-weight:bold;white-space: nowrap;overflow: hidden;\" >" + LocalizedText.getLocalizedString("LATEST_SVC_PACK_ALERT") + "</span>&nbsp;&nbsp;";
            }
        }
        // Always set, as the empty string when there is no alert, so views never find it missing.
        request.setAttribute("LATEST_SVC_PACK", spAlert);

        if (user != null)
        {
            request.setAttribute("USER_NAME", user.getUserName());
            // USER_GROUP_NAME is set only for a non-blank group, while USER_GROUP below is set
            // unconditionally and may be null or blank.
            if (StringUtils.isNotBlank(user.getGroupName()))
            {
                request.setAttribute("USER_GROUP_NAME", user.getGroupName());
            }

            request.setAttribute("ID", user.getId());
            request.setAttribute("USER_GROUP", user.getGroupName());
            //am I an ADMIN_RIGHTS, DASHBOARD_RIGHTS, account admin


            request.setAttribute("SESSION_ADMIN", user.hasRight("ADMIN_RIGHTS"));
            request.setAttribute("DASHBOARD_USER", user.hasRight("DASHBOARD_RIGHTS"));
            request.setAttribute("SESSION_ACCADMIN", user.hasRight("Account Admin"));
            request.setAttribute("CHNG_ACC_STAT", sessionMgr.getAccChngStatus(request));
            request.setAttribute("ACTIVE_ACCOUNT_NAME", sessionMgr.getAccountOption(request));

            // Joined with commas, so [a, b] becomes "a,b"; skipped when the session list is null
            // or empty.
            List<String> samlUsrGroups = (List<String>) request.getSession().getAttribute("samlUsrGroups");
            if (CollectionUtils.isNotEmpty(samlUsrGroups)) {
                request.setAttribute("samlUsrGroups", String.join(",", samlUsrGroups));
            }
        }

        //original URI points to the current page
        request.setAttribute("ORIG_URI", request.getRequestURI());

        //store previous URI for instances of doing a 'go back' when a validator puts an user back to an original page.  If you are doing that, check for session object for "PREV_URI"
        if (request.getSession().getAttribute("ORIG_URI") != null)
            request.getSession().setAttribute("PREV_URI", request.getSession().getAttribute("ORIG_URI"));
        else
            request.getSession().setAttribute("PREV_URI", request.getRequestURI());

        // Written after PREV_URI has copied the old value, so PREV_URI holds the prior page; on a
        // session's first request both equal the current URI.
        request.getSession().setAttribute("ORIG_URI", request.getRequestURI());

        request.getRequestURI();
        
        
        //Set branding variables 
        if (("/auth_cloud/login".equalsIgnoreCase(request.getRequestURI())) 
        		|| "/auth_cloud/resetPassword".equalsIgnoreCase(request.getRequestURI())
        		|| "/auth_cloud/forgotPassword".equalsIgnoreCase(request.getRequestURI())
        		|| "/cloud".equalsIgnoreCase(request.getRequestURI())){
        	// The match is on the whole request URI, ignoring case, so a context path prefix would
        	// stop it.
        	try {
        		request.setAttribute("ISCLOUD", "TRUE");
	        	Map<String, Object> model = new HashMap<String, Object>();
	        	ICloudService cloudService = new CloudServiceImpl();
	        	// setBranding's returned map replaces the empty one built just above, and its
	        	// values are copied into session attributes.
	        	model = cloudService.setBranding(request, model);
	        	request.getSession().setAttribute("brandHeaderLeftBGColor", model.get("brandHeaderLeftBGColor"));
	        	request.getSession().setAttribute("brandHeaderLeftFontColor", model.get("brandHeaderLeftFontColor"));
	        	request.getSession().setAttribute("brandTopBGColor", model.get("brandTopBGColor"));
	        	request.getSession().setAttribute("brandTopFontColor", model.get("brandTopFontColor"));
	        	// A missing, empty or bare default logo name becomes a path under the context,
	        	// e.g. context "/bridgegate" gives "/bridgegate/images/cloud/bgc-logo.png".
	        	if(model.get("brandLogo") == null || "".equals(model.get("brandLogo")) || "bgc-logo.png".equals(model.get("brandLogo"))){
        			model.put("brandLogo", request.getContextPath() + "/images/cloud/bgc-logo.png"); 
	        	}
	        	request.getSession().setAttribute("brandLogo", model.get("brandLogo"));
	        	request.getSession().setAttribute("brandMessage", model.get("brandMessage"));
	        	request.getSession().setAttribute("brandEmail", model.get("brandEmail"));
	        	request.getSession().setAttribute("brandURL", model.get("brandURL")); 
        	}catch (Exception ex){
        		// A branding failure is only printed; ISCLOUD stays set and any session attributes
        		// already written remain.
        		ex.printStackTrace();
        	}
        }
    }
}
