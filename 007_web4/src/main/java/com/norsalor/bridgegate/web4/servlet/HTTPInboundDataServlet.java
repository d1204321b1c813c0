/*
 * Checks the id, file_name and file_data request parameters, then looks up the id, upper-cased,
 * among the persister's user names, and answers with an XML receipt. Each failed check writes a
 * failure receipt through failure and returns at once, so every request gets exactly one XML
 * document. Success and failure receipts share one envelope: an ACTION element, a RESULT with a
 * TYPE, and a RECEIPT that echoes the id, the file name and the server's current time.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Accepts files posted over HTTP and answers with an XML receipt.
 */
public class HTTPInboundDataServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	/** 
	 * Entry point for this Servlet
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// The content type is set before any writer is obtained, so it applies to every response
		// path below.
		response.setContentType("text/xml");

		String id = request.getParameter("id");
		String fileName = request.getParameter("file_name");
		String fileData = request.getParameter("file_data");
		
		// Invalid or non-existing ID.  cannot proceed
		if (id==null) {
			// The checks run in the order id, file_name, file_data, and the first missing one
			// decides the reason. A request with none of them gets "id MISSING", an id of
			// "UNKNOWN", and a file name that may be null.
			failure("id MISSING", response, "UNKNOWN", fileName);
			return;
		}

		if (fileName==null) {
			failure("file_name MISSING", response, id, "UNKNOWN");
			return;
		}

		if (fileData==null) {
			failure("file_data MISSING", response, id, fileName);
			return;
		}
		// check if ID is valid
		BridgegatePersister bg=null;
		try {
			bg = BridgegatePersister.getInstance();
			// The lookup upper-cases the id, so "abc" and "ABC" match the same stored name, while
			// the receipt still echoes the id as it was sent.
			if (!bg.doesUserNameExist(id.toUpperCase())) {
				// invalid ID
				failure("Unrecognized id.", response,id, fileName);
				return;
			}
		
		} catch (Exception e) {
			// system exception
			failure("System Error", response, id,fileName);
			// Any exception from getInstance or the lookup ends in a "System Error" receipt, and
			// the stack trace is printed only after that receipt has been written.
			e.printStackTrace();
			return;
		}
		
		PrintWriter out = response.getWriter();
		
		// all is well, sucessfully received file
		// send back acknowledgement
		
		out.write("<?xml version=\"1.0\" ?>");
		out.write("<BRIDEGATE>");
		out.write("<ACTION>FILE RECEIVED</ACTION>");
		out.write("<RESULT TYPE=\"SUCCESS\" />");
		// The id and the file name go through escapeXml, and the timestamp is Date.toString in the
		// server's default time zone.
		out.write("<RECEIPT><ID>" + StringEscapeUtils.escapeXml(id) + "</ID><FILE_NAME>" + StringEscapeUtils.escapeXml(fileName) + "</FILE_NAME><TIMESTAMP>" + Calendar.getInstance().getTime() + "</TIMESTAMP>");
		out.write("</RECEIPT>");
		out.write("</BRIDEGATE>");
		out.flush();
		out.close();

		
		
	}
	
	/*
	 * Sends the standard failure response to the calling client
	 */
	private void failure(String message, HttpServletResponse response, String id, String fileName) {
		
		// Exceptions here, including one from getWriter, are printed and not rethrown, so a
		// failure receipt that cannot be written fails silently.
		try {
			
			PrintWriter out = response.getWriter();
			out.write("<?xml version=\"1.0\" ?>");
			out.write("<BRIDEGATE>");
			out.write("<ACTION>FILE RECEIVED</ACTION>");
			// The reason text goes into the REASON attribute exactly as it is passed in.
			out.write("<RESULT TYPE=\"FAILURE\" REASON=\"" + message + "\" />");
			out.write("<RECEIPT><ID>" + StringEscapeUtils.escapeXml(id) + "</ID><FILE_NAME>" + StringEscapeUtils.escapeXml(fileName) + "</FILE_NAME><TIMESTAMP>" + Calendar.getInstance().getTime() + "</TIMESTAMP>");
			out.write("</RECEIPT>");
			out.write("</BRIDEGATE>");
			out.flush();
			out.close();
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Startup initialization.
	 */
	public void init() {
		
		// Initialization only logs that the servlet is ready.
		Log.debug(getClass(), "<HTTPInboundServlet> HTTP Inbound Servlet is ready.");
		
	}
}
