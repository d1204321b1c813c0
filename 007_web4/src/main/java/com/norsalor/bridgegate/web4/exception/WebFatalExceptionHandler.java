/*
 * Spring exception resolver that logs the exception and builds an insertion-ordered model keyed by
 * labels localized for the session locale: cause, message, request URI and a timestamp. It then
 * merges in the model from SimpleMappingExceptionResolver's mapping. The result always goes to the
 * "default_error_view" view under the name "errorModel", whatever view the superclass chose.
 */
package com.norsalor.bridgegate.web4.exception;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

/*
 * Handles fatal exceptions by logging them and forwarding the user to the default error view
 * with a model describing the error cause, message, request URI and time.
 * */

public class WebFatalExceptionHandler extends SimpleMappingExceptionResolver implements HandlerExceptionResolver
{
	
	/**
	 * Reassigned on every doResolveException call.
	 */
	private Logger logger;
	/**
	 * These accessors override the inherited order property, so this field holds the resolver's
	 * position among Spring's ordered resolvers.
	 */
	private int order;
	private SessionManager sessionMgr;
	private Msger msger;
	
	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	@Override
	public ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e)
	{
		this.logger = Logger.getLogger(WebFatalExceptionHandler.class);
		
		// LOG THE EXCEPTION
		try
		{
			if ( e!=null )
			{
				this.logger.error(e.toString());
				e.printStackTrace();
			}
		}
		catch( Exception ex )
		{
			this.logger.debug(" doResolveException() Error logging Exception:", ex);
		}
		

		// NOW CREATE A MODEL AND PASS IT TO THE VIEW FOR DISPLAYING...		
		Map model = new LinkedHashMap();
		// put the Cause
		model.put( LocalizedText.getLocalizedString("ERROR", sessionMgr.getSessionLocale(request)), (e!=null?GeneralUtil.getOrElse( e.getCause(), "Cause null"):"Exception null") );
		
		// put the message
		model.put( LocalizedText.getLocalizedString("SOURCE", sessionMgr.getSessionLocale(request)), (e!=null?GeneralUtil.getOrElse( e.getMessage(), "Message null"):"Exception null") );

		// put the URI
		model.put(LocalizedText.getLocalizedString("WHERE", sessionMgr.getSessionLocale(request)), (request!=null?GeneralUtil.getOrElse( request.getRequestURI(), "RequestURI null"):"request null") );

		// put the time stamp
		Date now = new Date();
		model.put(LocalizedText.getLocalizedString("DATE_TIME", sessionMgr.getSessionLocale(request)), new Timestamp(now.getTime()));
		
		try
		{
			// When the superclass finds no mapping it returns null, and getModel then throws. That
			// is caught and logged at debug level, leaving the four entries. Superclass keys equal
			// to a label overwrite that entry.
			ModelAndView mAndV = super.doResolveException(request, response, handler, e);
			model.putAll(mAndV.getModel());
		}
		catch( Exception ex )
		{
			this.logger.debug(" doResolveException() Error getting super ModelAndView:", ex);
		}		
		
		return new ModelAndView( "default_error_view", "errorModel", model );
	}

}
