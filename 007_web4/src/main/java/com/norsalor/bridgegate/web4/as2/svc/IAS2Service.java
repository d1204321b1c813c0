/*
 * Contract for filling a page model with AS2 server statistics, reporting errors through the given
 * messenger.
 */
package com.norsalor.bridgegate.web4.as2.svc;

import com.norsalor.bridgegate.web4.handler.Msger;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IAS2Service {
    Map<String,Object> getAS2Stats(HttpServletRequest request, Map<String,Object> model, Msger msger);
}
