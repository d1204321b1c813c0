/*
 * Declares the call that adds FTP statistics to a page model and returns that model.
 */
package com.norsalor.bridgegate.web4.ftp.svc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IFtpService {

  public Map<String, Object> getFtpStats(HttpServletRequest request,
    Map<String, Object> model);
}
