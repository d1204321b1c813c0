package com.norsalor.bridgegate.web4.dashboard;

import com.norsalor.bridgegate.web4.dashboard.portlets.nav.MenuPortlet;
import com.norsalor.bridgegate.web4.dashboard.portlets.note.NotePortlet;
import org.light.portal.core.PortalService;
import org.light.portal.core.PortalUtil;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.light.portal.core.entity.PortletObjectRef;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.web.portlet.DispatcherPortlet;
import org.springframework.web.servlet.ViewRendererServlet;
import org.springframework.web.servlet.view.InternalResourceView;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletMode;
import javax.portlet.PortletSession;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The portal's part for the dashboard portlets, done with Spring's portlet mocks: it creates the real
 * portlets (MenuPortlet, NotePortlet, and the chart controllers through the DispatcherPortlet "chart" with
 * WEB-INF/chart-portlet.xml), gives the session its portal user, and renders each with a portlet request,
 * printing what each portlet dispatches to and what it hands its view. Then, as the portal's page, it has the
 * web application's own container (embedded Tomcat on the web app folder, as StartServer runs it, on a free
 * port) include each dispatched view with what the portlet set, and prints the rendered text. Args: the web
 * application's folder (default src/main/webapp); the engine's settings come from BRIDGEGATE_ROOT (the chart
 * reads the data depot table bg_udt_admin_adapter of its database).
 */
public class DashboardPortletsExample {

    public static void main(String[] args) throws Exception {
        String webapp = args.length > 0 ? args[0] : "src/main/webapp";
        // The portlet context resolves resource paths against the web app folder on disk.
        MockPortletContext context = new MockPortletContext(webapp, new FileSystemResourceLoader());
        // Tomcat is started once and kept for every show; each page is fetched from it after its
        // portlet renders.
        Tomcat tomcat = start(webapp);
        // the portal's session: its user (LightGenericPortlet.getUserId) and the user info of the portlet spec
        MockPortletSession session = new MockPortletSession(context);
        session.setAttribute(PortalUtil.USER, "adminoi", PortletSession.APPLICATION_SCOPE);
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("light_portal_user_id", "adminoi::0::admin");
        session.setAttribute("javax.portlet.userinfo", userInfo);
        PortalService.getInstance().addPortletRef(new PortletObjectRef("Note", "default"));
        PortalService.getInstance().addPortletRef(new PortletObjectRef("Chart", "default"));

        // the menu: the default portlets the user may place, in the tab's columns
        MockRenderRequest render = request(context, session, PortletMode.VIEW);
        MenuPortlet menu = portlet(new MenuPortlet(), context, "menu");
        MockRenderResponse out = render(menu, render);
        StringBuilder refs = new StringBuilder();
        // The menu's render must leave "defaultLists" in the session's application scope; without
        // it this loop throws on null.
        for (Object ref : (java.util.List<?>) session.getAttribute("defaultLists", PortletSession.APPLICATION_SCOPE)) {
            refs.append(' ').append(((PortletObjectRef) ref).getName());
        }
        System.out.println("menu -> " + out.getIncludedUrl() + " columns=" + render.getAttribute("columns") + " defaultLists:" + refs);
        show(tomcat, "menu", menu, render, out);

        // a note: saved by an action, then shown
        NotePortlet note = portlet(new NotePortlet(), context, "note");
        MockActionRequest action = new MockActionRequest(PortletMode.VIEW);
        action.setSession(session);
        // The action and both renders use the same portletId, so all three address the same note.
        action.setParameter("portletId", "2");
        action.setParameter("action", "save");
        // The content is encoded as a form would send it: "Call+the+bank+at+10%3A00".
        action.setParameter("content", URLEncoder.encode("Call the bank at 10:00", "UTF-8"));
        note.processAction(action, new MockActionResponse());
        render = request(context, session, PortletMode.VIEW);
        render.setParameter("portletId", "2");
        out = render(note, render);
        // The render must set the "note" request attribute, or this cast and call fail.
        System.out.println("note -> " + out.getIncludedUrl() + " content=" + ((org.light.portlets.note.Note) render.getAttribute("note")).getDisplayContent());
        show(tomcat, "note", note, render, out);
        render = request(context, session, PortletMode.EDIT);
        render.setParameter("portletId", "2");
        out = render(note, render);
        System.out.println("note edit -> " + out.getIncludedUrl());
        show(tomcat, "note edit", note, render, out);

        // the chart portlet: its controllers through Spring's DispatcherPortlet
        DispatcherPortlet chart = new DispatcherPortlet();
        MockPortletConfig config = config(context, "chart");
        // This must be set before init, which reads it to load the chart's Spring context.
        config.addInitParameter("contextConfigLocation", "/WEB-INF/chart-portlet.xml");
        chart.init(config);
        // the chart as its wizard saves it: a bar chart counting the depot's DATASIZE by DIRECTION
        MockPortletPreferences preferences = new MockPortletPreferences();
        preferences.setValue("typeKey", "BAR");
        preferences.setValue("udtNmKey", "bg_udt_admin_adapter");
        preferences.setValue("cntKey", "DATASIZE");
        preferences.setValue("catKey", "DIRECTION");
        // its view action (ChartViewController) reads the metrics; the portal renders in the same request,
        // so the render phase sees the attributes that the action set
        MockActionRequest chartAction = new MockActionRequest(PortletMode.VIEW);
        chartAction.setSession(session);
        chartAction.setPreferences(preferences);
        chart.processAction(chartAction, new MockActionResponse());
        render = request(context, session, PortletMode.VIEW);
        render.setPreferences(preferences);
        for (Enumeration<?> names = chartAction.getAttributeNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            render.setAttribute(name, chartAction.getAttribute(name));
        }
        out = render(chart, render);
        printView("chart view", render, out);
        show(tomcat, "chart view", chart, render, out);

        render = request(context, session, PortletMode.VIEW);
        render.setParameter("action", "chartdetail");
        render.setParameter("selCategory", "OUT");
        render.setParameter("subCategory", "");
        render.setPreferences(preferences);
        out = render(chart, render);
        printView("chart detail", render, out);
        // The model sits under MODEL_ATTRIBUTE as a map whose "model" entry is another map. Its
        // METRIC_DETAILS entry must be a DBTable.
        Map<?, ?> model = (Map<?, ?>) ((Map<?, ?>) render.getAttribute(ViewRendererServlet.MODEL_ATTRIBUTE)).get("model");
        for (com.norsalor.bridgegate.db.DBRow row : ((com.norsalor.bridgegate.db.DBTable) model.get("METRIC_DETAILS")).getDbRows()) {
            StringBuilder line = new StringBuilder("  row:");
            for (com.norsalor.bridgegate.db.DBColumn column : row.getColumns()) {
                line.append(' ').append(column.getName()).append('=').append(column.getUntypeData());
            }
            System.out.println(line);
        }
        show(tomcat, "chart detail", chart, render, out);

        // the chart wizard on a new chart portlet (no preferences yet): its first page, then, as the portal does, each
        // page's post (an action request with the form's fields) and the render that follows it with the render
        // parameters that the action set; Finish saves the chart in the portlet's preferences and shows the chart
        MockPortletPreferences wizard = new MockPortletPreferences();
        render = request(context, session, PortletMode.VIEW);
        render.setParameter("action", "chartadd");
        render.setPreferences(wizard);
        out = render(chart, render);
        printView("chart add", render, out);
        show(tomcat, "chart add", chart, render, out);
        // Each row starts with a label for the output, then holds name/value pairs read from index
        // 1 in steps of two. "_page" names the page being posted, "_targetN" the page to go to,
        // and "_finish" ends the wizard, as Spring's wizard form controller reads them.
        String[][] posts = {
                {"chart depot", "_page", "0", "chartType", "PIE", "chartPosition", "HORIZONTAL", "chartEffect", "THREE_D", "_target1", "Next"},
                {"chart fields", "_page", "1", "chartCriteriaKey.depotAccNm", "admin", "chartCriteriaKey.depotNm", "adapter", "_target2", "Next"},
                {"chart saved", "_page", "2", "chartCriteriaKey.count", "DATASIZE", "chartCriteriaKey.category", "DIRECTION",
                        "chartCriteriaKey.catDType", "ALPHA", "chartCriteriaKey.dateRestriction", "", "_finish", "Finish"}};
        for (String[] post : posts) {
            MockActionRequest page = new MockActionRequest(PortletMode.VIEW);
            page.setSession(session);
            // One preferences object is shared by every page and render, so what Finish stores can
            // be read after the loop.
            page.setPreferences(wizard);
            page.setParameter("action", "chartadd");
            for (int i = 1; i < post.length; i += 2) {
                page.setParameter(post[i], post[i + 1]);
            }
            MockActionResponse pageResponse = new MockActionResponse();
            chart.processAction(page, pageResponse);
            render = request(context, session, PortletMode.VIEW);
            render.setPreferences(wizard);
            // The action's render parameters become the render's, as a portal passes them between
            // the two phases.
            render.setParameters(pageResponse.getRenderParameterMap());
            for (Enumeration<?> names = page.getAttributeNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                render.setAttribute(name, page.getAttribute(name));
            }
            out = render(chart, render);
            printView(post[0], render, out);
            show(tomcat, post[0], chart, render, out);
        }
        System.out.println("saved chart: typeKey=" + wizard.getValue("typeKey", null) + " udtNmKey=" + wizard.getValue("udtNmKey", null)
                + " cntKey=" + wizard.getValue("cntKey", null) + " catKey=" + wizard.getValue("catKey", null));
        chart.destroy();
        // Tomcat stops only after the last show, which still needs it.
        tomcat.stop();
        tomcat.destroy();
        // the engine that the web application started keeps threads of its own
        System.exit(0);
    }

    /** The web application in an embedded Tomcat, as StartServer runs it, on a free port, with the portal's page. */
    private static Tomcat start(String webapp) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Uses catalina.base if set, else target/tomcat under the working directory.
        tomcat.setBaseDir(new File(System.getProperty("catalina.base", "target/tomcat")).getAbsolutePath());
        // Port 0 takes a free port; show reads the real one from the connector.
        tomcat.setPort(0);
        // This creates the default connector; without one Tomcat would not listen for HTTP.
        tomcat.getConnector();
        Context ctx = tomcat.addWebapp("", new File(webapp).getAbsolutePath());
        ((StandardJarScanner) ctx.getJarScanner()).setScanManifest(false);
        Tomcat.addServlet(ctx, "portal", new PortalPage());
        // This is the path that show fetches.
        ctx.addServletMappingDecoded("/dashboard/portlet", "portal");
        tomcat.start();
        // A context that failed to start fails here rather than at the first show.
        if (!ctx.getState().isAvailable()) throw new IllegalStateException("the web application did not start");
        return tomcat;
    }

    /** Has the portal's page include the view that the portlet dispatched to, and prints what it rendered. */
    private static void show(Tomcat tomcat, String name, GenericPortlet portlet, MockRenderRequest request, MockRenderResponse response) throws Exception {
        // The page reads these static fields, so show calls must not overlap. Each call sets all
        // four before its fetch.
        PortalPage.config = portlet.getPortletConfig();
        PortalPage.request = request;
        PortalPage.response = response;
        PortalPage.url = response.getIncludedUrl();
        try (InputStream in = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/dashboard/portlet").openStream()) {
            System.out.println(name + " rendered:\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    /**
     * The portal's page: it includes a portlet's view through the web application's request dispatcher, as a
     * portlet container does, with the portlet's request attributes, its session's application scope in the
     * HTTP session, and the portlet objects under javax.portlet.request/response/config.
     */
    public static class PortalPage extends HttpServlet {
        static MockRenderRequest request;
        static MockRenderResponse response;
        static String url;
        static PortletConfig config;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            resp.setContentType("text/html; charset=UTF-8");
            // Copies the application scope into the HTTP session, then the request's attributes,
            // then the portlet objects under the names the portlet spec gives them, all before the
            // include.
            PortletSession session = request.getPortletSession();
            for (Enumeration<?> names = session.getAttributeNames(PortletSession.APPLICATION_SCOPE); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                req.getSession().setAttribute(name, session.getAttribute(name, PortletSession.APPLICATION_SCOPE));
            }
            for (Enumeration<?> names = request.getAttributeNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                req.setAttribute(name, request.getAttribute(name));
            }
            req.setAttribute("javax.portlet.request", request);
            req.setAttribute("javax.portlet.response", response);
            req.setAttribute("javax.portlet.config", config);
            // An include, as a portlet container does it, so the view writes into this response.
            req.getRequestDispatcher(url).include(req, resp);
        }
    }

    private static <P extends GenericPortlet> P portlet(P portlet, MockPortletContext context, String name) throws Exception {
        portlet.init(config(context, name));
        return portlet;
    }

    /** The portlet's settings as portlet.xml would give them: its name and its title (javax.portlet.title). */
    private static MockPortletConfig config(MockPortletContext context, final String name) {
        MockPortletConfig config = new MockPortletConfig(context, name);
        // The title is set only for Locale.ENGLISH and is the portlet's name.
        config.setResourceBundle(java.util.Locale.ENGLISH, new java.util.ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] {{"javax.portlet.title", name}};
            }
        });
        return config;
    }

    private static MockRenderRequest request(MockPortletContext context, MockPortletSession session, PortletMode mode) {
        MockRenderRequest request = new MockRenderRequest(mode);
        request.setSession(session);
        return request;
    }

    private static MockRenderResponse render(javax.portlet.Portlet portlet, MockRenderRequest request) throws Exception {
        MockRenderResponse response = new MockRenderResponse();
        portlet.render(request, response);
        return response;
    }

    /** Spring's portlet MVC hands the view and its model to the view renderer (an include of its servlet). */
    private static void printView(String name, MockRenderRequest request, MockRenderResponse response) {
        // An InternalResourceView prints its URL; anything else prints as it is, and null means
        // the render set no view.
        Object view = request.getAttribute(ViewRendererServlet.VIEW_ATTRIBUTE);
        System.out.println(name + " -> " + response.getIncludedUrl() + " view="
                + (view instanceof InternalResourceView ? ((InternalResourceView) view).getUrl() : view)
                + " model=" + request.getAttribute(ViewRendererServlet.MODEL_ATTRIBUTE));
    }
}
