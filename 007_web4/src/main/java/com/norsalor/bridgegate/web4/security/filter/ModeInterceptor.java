/*
 * Copies the MODE request parameter into a request attribute of the same name and always lets
 * handling continue.
 */
package com.norsalor.bridgegate.web4.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ModeInterceptor extends HandlerInterceptorAdapter {
 
  @Override
  public boolean preHandle(HttpServletRequest request,
                                    HttpServletResponse httpServletResponse, Object handler) throws Exception 
  {
    
    String localeParam = ServletRequestUtils.getStringParameter(request,"MODE",null);
    // When MODE is absent, the attribute is set to null.
    request.setAttribute("MODE", localeParam);
    return true;
  }
  
}
