/*
 * Stand-in for AjaxTags' BaseAjaxServlet (AjaxTags is not served by Maven Central): a servlet that
 * answers GET and POST with the XML its subclass builds.
 */
package org.ajaxtags.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseAjaxServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public abstract String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String xml;
        try {
            xml = getXmlContent(request, response);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.getWriter().write(xml == null ? "" : xml);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }
}
