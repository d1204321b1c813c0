/*
 * Shows and edits a sticky note stored per user, tab and portlet instance. getNoteRef finds or
 * creates the note for each phase. processAction saves decoded content on "save", or label,
 * background, color and size on "edit". doView swaps empty or welcome-text content for a localized
 * help JSP captured through StringWrapper and saves it. doEdit clears welcome text before the
 * editor opens. doView reads the servlet request from the "httpRequest" attribute, which
 * getServletRequest stores.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.note;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.light.portal.core.entity.PortletObject;
import org.light.portlet.core.impl.LightGenericPortlet;
import org.light.portlets.note.Note;
import org.springframework.context.i18n.LocaleContextHolder;

public class NotePortlet extends LightGenericPortlet {

	public Note getNoteRef(PortletRequest request){
			// The key joins user, tab and portlet ids with dashes: user "u1", tab 7, portlet 12
			// gives "u1-7-12". A fresh unsaved Note carrying that key is returned when none is
			// stored.
			String id = this.getUserId(request) + "-" + this.getPortalTab(request).getId() + "-" + this.getPortlet(request).getId();
			Note note = this.getPortalService(request).getNoteByUser(id);
			if (note == null){
				note = new Note();
				note.setUserId(id);
			}
			return note;
	}

	@Override
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
		Note note = this.getNoteRef(request);

		String action = request.getParameter("action");
		if ("save".equals(action)){
			String content = request.getParameter("content");
			if (content != null){
				// Content arrives URL-encoded and is decoded as UTF-8, so "a%20b" and "a+b" both
				// become "a b".
				content = URLDecoder.decode(content, "UTF-8");
			}

			if (note != null)
			{
				note.setContent(content);
				this.getPortalService(request).save(note);
			}
		}		

		// Title and background color go on the portlet object, while text color, width and height
		// go on the note. The two are saved separately.
		if ("edit".equals(action)){
			String title = request.getParameter("title");
			if (title != null){
				title = URLDecoder.decode(title, "UTF-8");
			}

			String color = request.getParameter("color");
			String bgColor = request.getParameter("bgColor");
			String width = request.getParameter("width");
			String height = request.getParameter("height");

			PortletObject notePortlet = this.getPortlet(request);
			if (notePortlet != null)
			{
				notePortlet.setLabel(title);
				notePortlet.setContentBgColor(bgColor);
				this.getPortalService(request).save(notePortlet);
			}

			if (note != null)
			{
				note.setColor(color);
				note.setWidth(width);
				note.setHeight(height);
				this.getPortalService(request).save(note);
			}
		}		

		
	}
	
	@Override
	protected void doView(RenderRequest request,
			RenderResponse response) throws PortletException, IOException{
		Note note = this.getNoteRef(request);
		
		// Help text is loaded when the note has no display content or still holds the welcome
		// text. Otherwise the stored note is shown as is.
		if (note == null || note.getDisplayContent() == null || true == note.getDisplayContent().contains("Welcome to Light Portal!\n\n"))
		{	
			StringBuffer responseString = new StringBuffer();
			HttpServletRequest httpRequest = (HttpServletRequest)request.getAttribute("httpRequest");
			if (httpRequest != null){
				request.getParameter("requestURL");
				String requestURI = request.getParameter("requestURI");
				String fExt = "jsp";
				// Slashes and backslashes are stripped from the request URI: language "en" and URI
				// "/portal/home" give "help/en/portalhome.jsp".
				String oURi = "help/" + LocaleContextHolder.getLocale().getLanguage() + "/" + requestURI.replaceAll("[/\\\\]", "");
				String cPath = oURi + "." + fExt;

				RequestDispatcher dispatcher = httpRequest.getRequestDispatcher(cPath);
				if (dispatcher != null){
					StringWrapper wrapper = new StringWrapper((HttpServletResponse)response);
					try {
						dispatcher.include(httpRequest, wrapper);
					} catch (ServletException e) {
						e.printStackTrace();
					}

					// If the language page produced nothing, the lowercased country is tried
					// instead: country "US" gives "help/us/portalhome.jsp".
					if ((wrapper == null) || StringUtils.isBlank(wrapper.toString())){
						oURi = "help/" + LocaleContextHolder.getLocale().getCountry().toLowerCase() + "/" + requestURI.replaceAll("[/\\\\]", "");
						cPath = oURi + "." + fExt;
						dispatcher = httpRequest.getRequestDispatcher(cPath);
						wrapper = new StringWrapper((HttpServletResponse)response);
						try {
							dispatcher.include(httpRequest, wrapper);
						} catch (ServletException e) {
							e.printStackTrace();
						}
					}
					
					// Saving the captured help text means later renders use it, unless it still
					// contains the welcome text.
					responseString.append(wrapper.toString());
					note.setContent(responseString.toString());
					this.getPortalService(request).save(note);
				}
			}
		}

		request.setAttribute("note", note);
		this.getPortletContext().getRequestDispatcher(
				"/WEB-INF/portlets/note/notePortletView.jsp").include(request,
				response);
	}

	protected void doEdit(RenderRequest request,
			RenderResponse response) throws PortletException, IOException{
		
		Note note = this.getNoteRef(request);
		// Welcome or missing content is blanked and saved, so the editor opens on an empty note.
		if (note == null || note.getDisplayContent() == null || true == note.getDisplayContent().contains("Welcome to Light Portal!\n\n")){
			note.setContent("");
			this.getPortalService(request).save(note);
		}

		request.setAttribute("note", note);
		this.getPortletContext().getRequestDispatcher(
				"/WEB-INF/portlets/note/notePortletEdit.jsp").include(request,
				response);
	}	
	
	protected HttpServletRequest getServletRequest(PortletRequest request){
		HttpServletRequest r = (HttpServletRequest)request;
		request.setAttribute("httpRequest",r);
		return r;
	}

	/**
	 * Captures output written through getWriter into a string. Each getWriter call wraps the same
	 * StringWriter, and toString returns everything written so far. getOutputStream is inherited,
	 * so stream output reaches the wrapped response instead.
	 */
	public class StringWrapper extends HttpServletResponseWrapper {

	    public StringWrapper(HttpServletResponse response) {
	        super(response);
	    }

	    StringWriter writer = new StringWriter();

	    public PrintWriter getWriter() {
	        return new PrintWriter(writer);
	    }

	    @Override
	    public String toString() {
	        return writer.toString(); 
	    }

	}	

}
