/*
 * Returns the rendered output of a help page inside an AJAX XML response. getXmlContent builds a
 * path under /help from the "uri" and "ext" parameters with all slashes removed, includes that
 * resource into a StringWrapper that keeps the output in memory, and wraps the captured text as a
 * CDATA item with an empty name. For example, uri "admin/users" with the default ext gives
 * "/help/adminusers.jsp".
 */
package com.norsalor.bridgegate.web4.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.ajaxtags.helpers.AjaxXmlBuilder;
import org.ajaxtags.servlets.BaseAjaxServlet;
import org.springframework.web.bind.ServletRequestUtils;

public class HelpServlet extends BaseAjaxServlet {
	
	private static final long serialVersionUID = 1L;
	
	
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String responseString = "";
		
		//fExt - file extension
		String fExt = ServletRequestUtils.getStringParameter(request, "ext", "jsp").replaceAll("/","");
		
		//original URI Parameter
		String oURi = ServletRequestUtils.getStringParameter(request, "uri", "");
		//resulting stripped uri
		String stripPathURI = oURi.replaceAll("/","");
		//Get context-relative help path
		String rootpath = "/help";

		//create the path for build
        String cPath = rootpath + "/" + stripPathURI + "." + fExt;
        RequestDispatcher dispatcher = request.getRequestDispatcher(cPath);

        // When no dispatcher is returned, responseString stays empty and the builder wraps an
        // empty CDATA item.
        if (dispatcher != null) {         
	        StringWrapper wrapper = new StringWrapper(response);
	        // The include writes into the wrapper's StringWriter rather than to the client, so the
	        // page text can be embedded in the XML.
	        dispatcher.include(request, wrapper);
			
	        responseString = wrapper.toString();
			
        }
        return new AjaxXmlBuilder()
    			.addItemAsCData("", responseString )
    			.toString();
	}
	public class StringWrapper extends HttpServletResponseWrapper {
        StringWriter writer = new StringWriter();
        public StringWrapper(HttpServletResponse response) {
          super(response);
        }
        /**
         * Each call creates a new PrintWriter, but all of them write into the one StringWriter, so
         * the captured text builds up in a single buffer.
         */
        public PrintWriter getWriter() {
          return new PrintWriter(writer);
        }
        @Override
        public String toString() {
          return writer.toString();
        }
      }

}
