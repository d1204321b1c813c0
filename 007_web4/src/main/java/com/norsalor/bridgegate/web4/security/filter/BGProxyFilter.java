/*
 * Runs on every request in two phases. First it refreshes the cluster attributes in the session.
 * When at least two distinct active non-proxy servers report an IP address, it sets ISCLUSTERED
 * and an ACTIVESERVERS list box; otherwise it removes ISCLUSTERED. Failures in this phase are
 * swallowed. Second, it builds a problem message and routes the request. On a server set as a BG
 * proxy, most pages are redirected to the bgproxy page with a fresh session, while static
 * resources and proxied portal GUI calls pass through. The chainInvoked flag keeps the chain from
 * running twice after an error.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

public class BGProxyFilter implements Filter
{
  /**
   * Stored by init but not read elsewhere in this class.
   */
  @SuppressWarnings("unused")
  private FilterConfig filterConfig;
  
  public void init(FilterConfig cfg) throws ServletException
  {
    this.filterConfig = cfg;
  }
  
  @SuppressWarnings( {  "rawtypes" })
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
          FilterChain filterChain) throws IOException, ServletException
  {   
    try
    {
      if (null != servletRequest && servletRequest instanceof HttpServletRequest) 
      {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
  
        //Recreate Clustered SERVERS button for each page for display
        //in the header.
        List<ServerLoadStats> clusterStats = SystemManager.getServerClusterStats();    
        // Taken before the size check; only its name is used, when the list box is built.
        ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
        
        //only when there is more than one object in ClusterStats
        if (clusterStats != null && clusterStats.size() > 1)
        {
          ArrayList<String> activeServerUrls = new ArrayList<String>(); 
          HashMap<String, String> activeServerUrlMap = new HashMap<String, String>(); 
          // Any exception while building the server list is ignored, and the session attributes
          // keep whatever values they had.
          try
          {
            if(clusterStats != null)
            {
              for(ServerLoadStats stats : clusterStats)
              {
                if (stats != null && stats.isActive() && !stats.isBGProxyServer() &&
                     null != stats.getIpAddress() && !activeServerUrls.contains(stats.getIpAddress()))
                {
                  activeServerUrls.add(stats.getIpAddress());
                  activeServerUrlMap.put(stats.getIpAddress(), stats.getName());
                }
              }
            }
            // At least two eligible distinct IPs are needed before the session is marked as
            // clustered.
            if (activeServerUrls != null && !activeServerUrls.isEmpty() && activeServerUrls.size() >= 2)
            {
              request.getSession(true).setAttribute("ISCLUSTERED", "TRUE");
              
              ListBoxInputUtil lbInputUtil = new ListBoxInputUtil();
              // Passes the local server's name and the names of the eligible servers. Names come
              // out of a HashMap, so their order is not fixed.
              request.getSession(true).setAttribute("ACTIVESERVERS",  
                     lbInputUtil.listDynSrvrsBox(myStats.getName(), activeServerUrlMap.values(), true));
            }
            else
            {
              request.getSession(true).removeAttribute("ISCLUSTERED");  
            }
          }
          catch (Exception e)
          {
            
          }
        }
        else
        {
          request.getSession(true).removeAttribute("ISCLUSTERED");
        }
        // END: Recreate Clustered SERVERS button
        
      }
    }
    catch (Exception ex)
    {
      // The stack trace is printed and processing goes on to the routing phase, so the cluster
      // display never blocks a request.
      ex.printStackTrace();
    }
    
    
    // Non-HTTP requests skip all routing and pass straight through.
    if (!(servletRequest instanceof HttpServletRequest))
    {
      filterChain.doFilter(servletRequest, servletResponse);
    }
    else
    {
      // Set just before the chain is called in the branches that need it, so the outer catch knows
      // whether to rethrow or to call the chain itself.
      boolean chainInvoked = false;
      try {
            SessionManager sessionMgr = new SessionManager();            
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;

            String problemMsg = null;
    
            // The localized "resource not available" text gets the controller's server URL as its
            // placeholder value. This is the base message that a redirect shows.
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_RESOURCE_NOT_AVAILABLE_USE_"));    
            dt.setNextPlaceHolder(BridgeGateController.getInstance().serverUrl);
            problemMsg = dt.getText();
         
             
            
            // System warnings and license status are added only when portal errors are enabled and
            // the request is not for the cloud portal.
            if(BridgeGateController.getInstance().isShowPortalErrors())
            {
              if(!WebUtil.isBGCloud(request))
              {
                for (String warning : SystemManager.getSystemWarnings())
                {
                  String println = warning;
                  // On the first request that meets the license-expiry warning, the session is
                  // flagged as having shown it.
                  if (warning != null && warning.startsWith("The BridgeGate Server license will expire in"))
                  {
                    if (sessionMgr.getPrintedLicenseWarning(request))
                    {                       
                      println = null;
                    }
                    else
                    {
                      sessionMgr.setPrintedLicenseWarning(request, true);
                    }
                  }
                  // Every warning is appended after a <br> separator, whatever the flag says.
                  problemMsg += "<br>" + TextUtil.formatStrForTD(warning, 550);
                }        
              
                if(!BridgeGateController.isServerActive())
                {
                  Log.error(getClass(), "Failed. BG License is invalid or has expired");
                  // Marks the session so the page can offer an upload, and adds the invalid or
                  // expired license message.
                  request.getSession(true).setAttribute("showupload", true);
                  problemMsg += "<br>" + TextUtil.formatStrForTD(LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID", LocaleContextHolder.getLocale()), 550);
                }
              }
            }
                       
            String furl = null;

            
            BridgeGateController.getInstance();
            String uri = GeneralUtil.getOrElse(request.getRequestURI(),"OrElse");
            String queryStr = GeneralUtil.getOrElse(request.getQueryString(),"OrElse");
            Log.debug(getClass(), " doFilter() uri="+uri+" queryStr="+queryStr);
    
                // Proxy mode applies to every request except those for the bgproxy page itself.
                if(BridgeGateController.isBGProxy && !uri.contains("/auth_bridgegate/bgproxy"))
                {
                  // Portal GUI requests whose query string contains proxy=true skip the checks
                  // below and pass through.
                  if(!uri.contains("/portal/gui") || (uri.contains("/portal/gui") && !queryStr.contains("proxy=true")))
                  {
                    // apply if bgproxy server property setting is set to true.
                    try
                    {
                      // Resource and GUI paths pass. For example, "/portal/gui" without proxy=true
                      // reaches this point but contains "/portal/gui", so it goes to the chain,
                      // while "/admin/x" is redirected.
                      if(!(uri.contains("/bgproxy") || uri.contains("/images") || uri.contains("/styles") || uri.contains("/scripts") || uri.contains("/portal/gui")) )
                      {
                        Log.debug(getClass(), " doFilter() isBGProxy redirect to /auth_bridgegate/bgproxy"); 
                        furl = "/auth_bridgegate/bgproxy";
    
                        // The old session is removed and invalidated before getSession(true) makes
                        // a new one, so only the problem message carries across the redirect.
                        sessionMgr.removeSession(request);
                        sessionMgr.invalidateSession(request);
                        
                        request.getSession(true).setAttribute("MSG_PROBLEM", problemMsg);
                        response.sendRedirect(furl);
                      }
                      else
                      {
                        // chainInvoked stays false on this path, so an exception from further down
                        // the chain is logged by the catch below and not rethrown.
                        filterChain.doFilter(servletRequest, servletResponse);
                      }
                    }
                    catch (Exception ex)
                    {
                      Log.error(getClass(), " doFilter() error ", ex);
                    }
                  }
                  else
                  {
                      chainInvoked = true;
                      filterChain.doFilter(servletRequest, servletResponse);
                  }
                }     
                else
                {
                  // A direct request for the bgproxy page, in either mode, resets the session and
                  // stores the message before the page is reached.
                  if (uri.contains("/auth_bridgegate/bgproxy"))
                  {
                    sessionMgr.removeSession(request);
                    sessionMgr.invalidateSession(request);                    
                    request.getSession(true).setAttribute("MSG_PROBLEM", problemMsg);
                  }
                  
                  chainInvoked = true;
                  filterChain.doFilter(servletRequest, servletResponse);
                }
          }
          catch (Exception ex)
          {
            try
            {
              Log.debug(getClass(), " doFilter() uri="+((HttpServletRequest) servletRequest).getRequestURI()+" queryStr="+((HttpServletRequest) servletRequest).getQueryString());  
            }
            catch (Exception e) {}            
            // If the chain already ran, the failure came from downstream, so it is wrapped and
            // rethrown. Otherwise it happened before routing and the request is still passed on.
            if (chainInvoked)
            {
              throw new ServletException(ex);
            }
            filterChain.doFilter(servletRequest, servletResponse);
          }
    }
  }

  public void destroy()
  {
  }
}
