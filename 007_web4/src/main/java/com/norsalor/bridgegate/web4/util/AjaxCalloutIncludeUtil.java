package com.norsalor.bridgegate.web4.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.ajaxtags.helpers.AjaxXmlBuilder;
import org.ajaxtags.servlets.BaseAjaxServlet;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;

/**
 * AjaxTags helper that collects the content of include pages (optionally
 * preceded by the popup head fragment) for callouts.
 */
public class AjaxCalloutIncludeUtil extends BaseAjaxServlet  {

	private static final long serialVersionUID = 1L;

	/**
	 *
	 * @param request
	 * @param response
	 * @return the content of the pagePath include file
	 * @throws Exception
	 */
	public String getContent(HttpServletRequest request, HttpServletResponse response, boolean isHelp, boolean incHead, String pagePath) throws Exception     {
			StringBuffer responseString = new StringBuffer();
			String oURI = null;
			String rootpath = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), "").toString();
			boolean setCache = false;
			// build the head if requested,
			if (incHead) {
				oURI = "fragments/popup_include.jsp";
				URL url = new URL(rootpath + "/" +  oURI);
				URLConnection conn = url.openConnection();
				conn.setUseCaches(setCache);
				conn.setDoInput(true);
				// Lines are joined without separators, so the fetched page comes back as one line.
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line  = null;
				while ((line = br.readLine()) != null) {
					responseString.append(line);
				}
				br.close();
			}
			//      build the help include if requested
			if (isHelp) {
				// Help pages live under "help/<language>/"; slashes are stripped from pagePath so
				// it names a single file in that folder.
				oURI = "help/" + LocaleContextHolder.getLocale().getLanguage() + "/" + pagePath.replaceAll("/", "");
			} else {
				oURI = pagePath;
			}
			
			//		build the content include base on the given url
			URL url = new URL(rootpath + "/" +  oURI);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line  = null;
			while ((line = br.readLine()) != null) {
				responseString.append(line);
			}
			br.close();
			return responseString.toString();
		}  	

	/**
	 *
	 * @param request
	 * @param response
	 * @return the content of the pagePath include file
	 * @throws Exception
	 */
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception     {
		StringBuffer responseString = new StringBuffer();
		String fExt = ServletRequestUtils.getStringParameter(request, "ext", "jsp");
		String oURi = ServletRequestUtils.getStringParameter(request, "pagePath", "");
		String title = ServletRequestUtils.getStringParameter(request, "title", "");
		
		boolean includeHead = ServletRequestUtils.getBooleanParameter(request, "includeHead", true);
		boolean isRelative = ServletRequestUtils.getBooleanParameter(request, "isRelative", true);
		boolean isHelp = ServletRequestUtils.getBooleanParameter(request, "isHelp", false);
		
		String rootpath = "";
		if (!isRelative) {
			// Collapsing "//" covers the root context, where the context path is empty and would
			// give "//".
			rootpath = request.getContextPath() + "/";
			rootpath = rootpath.replaceAll("//", "/");
		}
		RequestDispatcher dispatcher = null;
		StringWrapper wrapper;
		// build the head if requested,
		if (includeHead) {
			String hPath = rootpath + "fragments/popup_include." + fExt;
			dispatcher = isIncludable(request, hPath) ? request.getRequestDispatcher(hPath) : null;
			if (dispatcher != null) {
				wrapper = new StringWrapper(response);
				dispatcher.include(request, wrapper);
				responseString.append(wrapper.toString());
			}
		}
		//      build the help include if requested
		if (isHelp) {
			// Same help layout as getContent: the language folder plus pagePath with its slashes
			// removed.
			oURi = "help/" + LocaleContextHolder.getLocale().getLanguage() + "/" + oURi.replaceAll("/", "");
		}
		//		build the content include base on the given url
		String cPath = rootpath + oURi + "." + fExt;
		// A path that fails the check is skipped silently, so the result may hold only the head or
		// be empty.
		dispatcher = isIncludable(request, cPath) ? request.getRequestDispatcher(cPath) : null;
		if (dispatcher != null) {
			wrapper = new StringWrapper(response);
			dispatcher.include(request, wrapper);
			responseString.append(wrapper.toString());
		}
		// The collected output is wrapped as CDATA under the title as item name.
		return new AjaxXmlBuilder().addItemAsCData(title, responseString.toString()).toString();
	}  	

	/**
	 * Resolves the include path against the current servlet path and checks
	 * that it stays inside the web application and outside its protected
	 * WEB-INF and META-INF folders.
	 */
	private static boolean isIncludable(HttpServletRequest request, String path) {
		String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
		// Relative paths are resolved against the directory of the current servlet path, as the
		// dispatcher would.
		String full = path.startsWith("/") ? path : servletPath.substring(0, servletPath.lastIndexOf('/') + 1) + path;
		LinkedList<String> segments = new LinkedList<String>();
		// Both slash kinds split segments, and empty or "." segments are dropped.
		for (String segment : full.split("[/\\\\]")) {
			// Path parameters after ';' are cut off so "WEB-INF;x" is still recognised.
			int param = segment.indexOf(';');
			if (param >= 0) {
				segment = segment.substring(0, param);
			}
			if (segment.length() == 0 || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				// A ".." with nothing left to pop would climb above the application root, so the
				// path is rejected.
				if (segments.isEmpty()) {
					return false;
				}
				segments.removeLast();
			} else {
				segments.add(segment);
			}
		}
		for (String segment : segments) {
			// Checked on the normalised segments, case-insensitively, so "a/../web-inf" is caught
			// too.
			if (segment.equalsIgnoreCase("WEB-INF") || segment.equalsIgnoreCase("META-INF")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Response wrapper that captures the included output in a string.
	 */
	public class StringWrapper extends HttpServletResponseWrapper
	{
		StringWriter writer;
		
		public StringWrapper(HttpServletResponse response)
		{
			super(response);
			writer = new StringWriter();
		}

		public PrintWriter getWriter()
		{
			// Every call wraps the same StringWriter, so all writes from the include land in one
			// buffer.
			return new PrintWriter(writer);
		}

		public ServletOutputStream getOutputStream()
		{
			// Streams are refused so included resources fall back to the captured writer.
			throw new IllegalStateException("getWriter() is used for captured output");
		}

		public String toString()
		{
			return writer.toString();
		}
	}


}
