/*
 * Runs before each handler to set the locale. An sLang parameter of "jp" or "ja", in any case,
 * sets the session locale to Japan, and any other value sets US. The session locale is then copied
 * into LocaleContextHolder, so later lookups on this thread use it. Handling always continues.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

public class LocaleInterceptor extends LocaleChangeInterceptor 
{
 
  /**
   * Injected through the setter, and it must be set before preHandle runs, because preHandle calls
   * it on every request.
   */
  private SessionManager sessionMgr;
     
  public SessionManager getSessionMgr() {
    return sessionMgr;
  }
  public void setSessionMgr(SessionManager sessionMgr) {
    this.sessionMgr = sessionMgr;
  }

  
  @Override
  public boolean preHandle(HttpServletRequest request,
                                    HttpServletResponse response, Object handler)
    throws ServletException {
   
    String localeParam = ServletRequestUtils.getStringParameter(request,"sLang",null);

    if ( localeParam != null  )
    {
      // For example, sLang=JA selects Locale.JAPAN, while sLang=fr falls back to Locale.US.
      if ( localeParam.equalsIgnoreCase("jp") || localeParam.equalsIgnoreCase("ja") )
      {
          sessionMgr.setSessionLocale(request, Locale.JAPAN);
      } 
      else 
      {
            sessionMgr.setSessionLocale(request, Locale.US);
            
      }
    }
    // Runs even when no sLang is given, so a locale chosen on an earlier request stays in effect.
    LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
    
    return true;
  }
  
}
