/*
 * A servlet filter lets a request through only when the session holds a user whom the auth service
 * still reports as active. Except on the accounts page, the session must also hold account
 * references and an account option. Otherwise the filter stores a localized "session expired"
 * message in the session and redirects. The redirect goes to the server root, or to the cloud
 * login page for cloud paths. The rest of the chain is not called.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.google.common.base.Joiner;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter implements Filter
{
  private User _user = null;
  private SessionManager sessionMgr;
  /**
   * Created once with the filter, so every request handled by this filter instance shares this
   * service.
   */
  private IAuthService authService = new AuthServiceImpl();
  

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;

    // The SessionManager is created per request, and doFilter reads these local variables rather
    // than the fields of the same names.
    SessionManager sessionMgr = new SessionManager();
    User _user = (User) sessionMgr.getUser(request) ;
    if (_user != null)
    {
     Log.trace(getClass(), String.format("Got user: %s (%s)", _user, Joiner.on("/").join(_user.getAccountNames()) ));
    }
    
    // verify that we have user object and accounts and active account
    // prior to further action
    boolean invalidSession = false;
    if (_user == null)
    {
        invalidSession = true;
    }
    else 
    {
      try
      {
        // Fetches the user again so the session copy gets the current status. Only the status is
        // copied over.
        User _retUser = authService.getUser(_user, sessionMgr.getSessionLocale(request));
        _user.setStatus(_retUser.getStatus());
    
        // An inactive user is handled exactly like a LoginException from getUser: the session is
        // marked invalid.
        if (_user.isActive() == false)
        {
          throw new LoginException();
        }
      }
      catch (LoginException e)
      {
        Log.info(getClass(), e.getMessage());
        Log.debug(getClass(), e.getMessage(), e);
        invalidSession = true;
      }
    }

    // Requests to the accounts page skip this check, so a session with no account data can still
    // reach it.
    if (!request.getRequestURI().contains("/bridgegate/access/accounts"))
    {
       // The cast needs the stored list to be an ArrayList; any other List type throws
       // ClassCastException.
       List accounts = (ArrayList) sessionMgr.getAccountRefs(request);
       String accountOpt = (String) sessionMgr.getAccountOption(request);
       if (accounts == null || accountOpt == null)
       {
         Log.debug(getClass(), "Accounts: "+accounts+", options: "+accountOpt);
         invalidSession = true;
       }
    }
    
    // display login message and redirect to login page if session is invalid
    if (invalidSession)
    {
      String furl = request.getRequestURL().toString().replaceAll(request.getRequestURI(), "");
      
      String serverURI = request.getRequestURI(); 
      // Paths under /cloud or /auth_cloud redirect to the cloud login path instead.
      if (serverURI.startsWith("/cloud") || serverURI.startsWith("/auth_cloud"))
      {
        furl = "/auth_cloud/login";
      }

      Log.error(AuthenticationFilter.class, "Failed. User failed to properly authenticate session.");
      // getSession(true) creates a session if needed, so the message is still there after the
      // redirect.
      request.getSession(true).setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("ERR_SESSION_EXPIRED_OR_UNAUTHORIZED_TO_VIEW_RESOURCE", sessionMgr.getSessionLocale(request)));
      response.sendRedirect(furl);
      return;
    }

    // all checks run out, pass on the application
    Log.debug(getClass(), "Success. user session passed authentication verification");
    filterChain.doFilter(servletRequest, servletResponse);
  }

  public void destroy()
  {
  }
}
