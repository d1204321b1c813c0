/*
 * Before each handler, adjusts the session's active account by URI. Account, user and cloud-drive
 * admin pages force "ALL". The migration, repository and rules pages switch from "ALL" to the
 * user's default account. Any other page restores the option saved before such a switch. It then
 * decides whether the session user is an account admin for the target, which is the AID, else the
 * UID, else the session's own accounts. It sets the "Account Admin" right to match and writes the
 * user back to the session. The collaborators are injected through setters and must all be set
 * before preHandle runs.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.GroupHelper;
import com.norsalor.bridgegate.web4.security.group.mvc.GroupMgrController;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RightsInterceptor extends HandlerInterceptorAdapter {

  private GroupHelper groupHelper;
  private SessionManager sessionMgr;
  private IGroupService groupService;

  /**
   * Used to switch the session's active account, both when it is forced and when it is restored.
   */
  private GroupMgrController groupMgrController;
  
  /**
   * @return the groupMgrController
   */
  public GroupMgrController getGroupMgrController() {
    return groupMgrController;
  }

  /**
   * @param groupMgrController the groupMgrController to set
   */
  public void setGroupMgrController(GroupMgrController groupMgrController) {
    this.groupMgrController = groupMgrController;
  }
  
  public IGroupService getGroupService()
  {
    return groupService;
  }

  public void setGroupService(IGroupService groupService)
  {
    this.groupService = groupService;
  }


  /**
   * @return the sessionMgr
   */
  public SessionManager getSessionMgr() {
    return sessionMgr;
  }

  /**
   * @param sessionMgr the sessionMgr to set
   */
  public void setSessionMgr(SessionManager sessionMgr) {
    this.sessionMgr = sessionMgr;
  }

  /**
   * @return the groupHelper
   */
  public GroupHelper getGroupHelper() {
    return groupHelper;
  }

  /**
   * @param groupHelper the groupHelper to set
   */
  public void setGroupHelper(GroupHelper groupHelper) {
    this.groupHelper = groupHelper;
  }


  @Override
  public boolean preHandle(HttpServletRequest request,
                           HttpServletResponse response, Object handler) throws Exception {

    // Assumes a logged-in user is in the session; the user is dereferenced below without a null
    // check.
    User _sessUser = (User)sessionMgr.getUser(request);
    // Reset on every request, so the remove-all option is true only on the migration, repository
    // and rules pages.
    sessionMgr.setRemoveAllOption(request, false);
    if(request.getRequestURI().contains("/admin/acc") 
            || request.getRequestURI().contains("/admin/usr"))
    {
      //account option should be ALL when acc/usr editing or creating
      setSessionForAccountMustBeALL(request, response);
    }
    else if(request.getRequestURI().contains("/ops/clouddrive"))
    {
      setSessionForAccountMustBeALL(request, response);
    }
    else if(request.getRequestURI().contains("/admin/usracc/userinteractions") ||
                request.getRequestURI().contains("/admin/usracc/userinteractionslist"))
    {
      //no account option change for user interactions; account change is disabled
      setSessionForAccountMustBeALL(request, response);
    }
    //jmig or repomgt menu
    else if(request.getRequestURI().contains("admin/mig/wiz") ||
              request.getRequestURI().contains("admin/repomgmt/tpform") || 
              request.getRequestURI().contains("bam/rules")
           )
    {
      
      sessionMgr.setAccChngStatus(request, null);
      sessionMgr.setRemoveAllOption(request, true);

      String accOption = (String) sessionMgr.getAccountOption(request);
      // The option is saved only when nothing is saved yet, so a run of such pages keeps the one
      // chosen before the first of them.
      if(sessionMgr.getPrevAccOpt(request) == null)
      {
        sessionMgr.setPrevAccOpt(request, accOption);
      }
      // For example, with option "ALL" on bam/rules, the active account becomes the user's default
      // account. The saved "ALL" comes back on the next ordinary page.
      if(accOption == null || accOption.equalsIgnoreCase("ALL"))
      {
        groupMgrController.setActiveAccount(request, response, _sessUser.getSinDefaultAccountId(), true);
      }      
      
    }
    
    else if(sessionMgr.getPrevAccOpt(request) != null)
    {
      //restore the previous account option
      sessionMgr.setAccChngStatus(request, null);
      // Restores the saved option once, then clears it so later pages leave the option alone.
      groupMgrController.setActiveAccount(request, response, sessionMgr.getPrevAccOpt(request), false);
      sessionMgr.setPrevAccOpt(request, null);       
    }
    else
    {
      String accOption = (String) sessionMgr.getAccountOption(request);
      // A session with no account option yet gets the user's default account.
      if(null == accOption)
      {
        groupMgrController.setActiveAccount(request, response, _sessUser.getSinDefaultAccountId(), true);
      }      
      sessionMgr.setPrevAccOpt(request, null);
    }
      
    // Request parameters take priority, and request attributes fill in only what the parameters
    // lack.
    String reqUid = ServletRequestUtils.getStringParameter(request,"UID",null);
    String reqAid = ServletRequestUtils.getStringParameter(request,"AID",null);
   
    // verify if UID or AID is already set as request attribute
    if (reqUid == null)
    {
      reqUid = (String) request.getAttribute("UID");
    }
    if (reqAid == null)
    {
      reqAid = (String) request.getAttribute("AID");
    }

    
    boolean isAccAdmin = false;
    // AID takes priority over UID. With neither, the session's own account list decides.
    if (reqAid != null) 
    {
      // accountId specific request
      isAccAdmin = groupHelper.isAccountAdmin(_sessUser, (ArrayList<Account>) sessionMgr.getAccountRefs(request), reqAid, LocaleContextHolder.getLocale());
    }
    else if (reqUid != null) 
    {
      // user specific
      User _user = this.groupService.getSingleUsr(reqUid, LocaleContextHolder.getLocale());
      if (_user != null)
      {
        List<Account> _accounts = _user.getAccounts();
        isAccAdmin = groupHelper.isAccountAdmin(_sessUser, _accounts, null, LocaleContextHolder.getLocale());
        
        // without Admin Rights, a session user cannot manage an admin
        // or another account admin
        if(!_sessUser.hasRight("ADMIN_RIGHTS") && (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("Account Admin")))
        {
          isAccAdmin = false;
        }
        
      }
      // treat as a new user
      else if (!_sessUser.hasRight("ADMIN_RIGHTS")) {
        // An unknown UID leaves isAccAdmin false either way, because it started false.
        isAccAdmin = false;
      }
    }
    else
    {
      List<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
      isAccAdmin = groupHelper.isAccountAdmin(_sessUser, _accounts, null, LocaleContextHolder.getLocale());
    }
    
    // The right is set on every request, so an admin status granted for one target is withdrawn on
    // the next request if it no longer applies.
    if (isAccAdmin) 
    {
      _sessUser.setRight("Account Admin", true);
    }
    else 
    {
      _sessUser.setRight("Account Admin", false);
    }
    
    // For SAML
    if(CollectionUtils.isNotEmpty(sessionMgr.getSAMLGroups()))
    {
      // Copies the SAML groups into the session only when there are some; otherwise any earlier
      // attribute is left as it was.
      request.getSession().setAttribute("samlUsrGroups", sessionMgr.getSAMLGroups());
    }
    
    // Stores the updated user along with the current account references and option, including any
    // change made by setActiveAccount above.
    sessionMgr.setUserSession(request, _sessUser, sessionMgr.getAccountRefs(request), (String) sessionMgr.getAccountOption(request));

    return true;
  }
  
  /**
   * Disables account changes, saves the current option if none is saved yet, and switches the
   * active account to "ALL". Errors are logged and swallowed, so the request still goes ahead.
   */
  public void setSessionForAccountMustBeALL(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      sessionMgr.setAccChngStatus(request, "DISABLED");
      
      if(sessionMgr.getPrevAccOpt(request) == null)
      {
        sessionMgr.setPrevAccOpt(request, (String) sessionMgr.getAccountOption(request));
      }
            
      groupMgrController.setActiveAccount(request, response, "ALL",false);
    }
    catch(Exception ex)
    {
      Log.error(getClass(), "Error setting session manager values", ex);
    }
  }
}
