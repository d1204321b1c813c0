/*
 * Wraps a request so that getParameter and getParameterValues pass each value through
 * UnicodeSupport.iso88591ToUTF8, while other request methods, including getParameterMap, reach the
 * wrapped request unchanged. A null array from getParameterValues is returned as null.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.util.UnicodeSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper for the request object to manage UTF8 characters in screen fields
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	private HttpServletRequest origRequest;

	public RequestWrapper(HttpServletRequest origRequest) {
		super(origRequest);
		this.origRequest = origRequest;
	}

	@Override
	public String getParameter(String name) {

		// use encoding method from UnicodeSupport
		String paramValue = origRequest.getParameter(name);
		return UnicodeSupport.iso88591ToUTF8(paramValue);
	}

	@Override
	public String[] getParameterValues(String name) {

		String[] paramValues = origRequest.getParameterValues(name);

		if(paramValues != null) {
			iso88591ToUTF8(paramValues);
		}

		return paramValues;
	}

	/**
	 * Replaces each element of the given array in place.
	 */
	private void iso88591ToUTF8(String[] paramValues) {
		for(int i=0; i<paramValues.length;i++) {
			paramValues[i] = UnicodeSupport.iso88591ToUTF8(paramValues[i]);
		}
	}
}
