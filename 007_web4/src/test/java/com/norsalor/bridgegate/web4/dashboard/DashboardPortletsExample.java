package com.norsalor.bridgegate.web4.dashboard;

import com.norsalor.bridgegate.web4.dashboard.portlets.nav.MenuPortlet;
import com.norsalor.bridgegate.web4.dashboard.portlets.note.NotePortlet;
import org.light.portal.core.PortalService;
import org.light.portal.core.PortalUtil;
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
import javax.portlet.PortletMode;
import javax.portlet.PortletSession;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The portal's part for the dashboard portlets, done with Spring's portlet mocks: it creates the real
 * portlets (MenuPortlet, NotePortlet, and the chart controllers through the DispatcherPortlet "chart" with
 * WEB-INF/chart-portlet.xml), gives the session its portal user, and renders each with a portlet request,
 * printing what each portlet dispatches to and what it hands its view. Args: the web application's folder
 * (default src/main/webapp); the engine's settings come from BRIDGEGATE_ROOT (the chart details read the
 * data depot table bg_udt_admin_adapter of its database).
 */
public class DashboardPortletsExample {

    public static void main(String[] args) throws Exception {
        MockPortletContext context = new MockPortletContext(args.length > 0 ? args[0] : "src/main/webapp", new FileSystemResourceLoader());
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
        MockRenderResponse out = render(portlet(new MenuPortlet(), context, "menu"), render);
        StringBuilder refs = new StringBuilder();
        for (Object ref : (java.util.List<?>) session.getAttribute("defaultLists", PortletSession.APPLICATION_SCOPE)) {
            refs.append(' ').append(((PortletObjectRef) ref).getName());
        }
        System.out.println("menu -> " + out.getIncludedUrl() + " columns=" + render.getAttribute("columns") + " defaultLists:" + refs);

        // a note: saved by an action, then shown
        NotePortlet note = portlet(new NotePortlet(), context, "note");
        MockActionRequest action = new MockActionRequest(PortletMode.VIEW);
        action.setSession(session);
        action.setParameter("portletId", "2");
        action.setParameter("action", "save");
        action.setParameter("content", URLEncoder.encode("Call the bank at 10:00", "UTF-8"));
        note.processAction(action, new MockActionResponse());
        render = request(context, session, PortletMode.VIEW);
        render.setParameter("portletId", "2");
        out = render(note, render);
        System.out.println("note -> " + out.getIncludedUrl() + " content=" + ((org.light.portlets.note.Note) render.getAttribute("note")).getDisplayContent());

        // the chart portlet: its controllers through Spring's DispatcherPortlet
        DispatcherPortlet chart = new DispatcherPortlet();
        MockPortletConfig config = config(context, "chart");
        config.addInitParameter("contextConfigLocation", "/WEB-INF/chart-portlet.xml");
        chart.init(config);
        render = request(context, session, PortletMode.VIEW);
        printView("chart view", render, render(chart, render));

        render = request(context, session, PortletMode.VIEW);
        render.setParameter("action", "chartdetail");
        render.setParameter("selCategory", "OUT");
        render.setParameter("subCategory", "");
        MockPortletPreferences preferences = new MockPortletPreferences();
        preferences.setValue("udtNmKey", "bg_udt_admin_adapter");
        preferences.setValue("cntKey", "DATASIZE");
        preferences.setValue("catKey", "DIRECTION");
        render.setPreferences(preferences);
        printView("chart detail", render, render(chart, render));
        Map<?, ?> model = (Map<?, ?>) ((Map<?, ?>) render.getAttribute(ViewRendererServlet.MODEL_ATTRIBUTE)).get("model");
        for (com.norsalor.bridgegate.db.DBRow row : ((com.norsalor.bridgegate.db.DBTable) model.get("METRIC_DETAILS")).getDbRows()) {
            StringBuilder line = new StringBuilder("  row:");
            for (com.norsalor.bridgegate.db.DBColumn column : row.getColumns()) {
                line.append(' ').append(column.getName()).append('=').append(column.getUntypeData());
            }
            System.out.println(line);
        }

        render = request(context, session, PortletMode.VIEW);
        render.setParameter("action", "chartadd");
        printView("chart add", render, render(chart, render));
        chart.destroy();
    }

    private static <P extends GenericPortlet> P portlet(P portlet, MockPortletContext context, String name) throws Exception {
        portlet.init(config(context, name));
        return portlet;
    }

    /** The portlet's settings as portlet.xml would give them: its name and its title (javax.portlet.title). */
    private static MockPortletConfig config(MockPortletContext context, final String name) {
        MockPortletConfig config = new MockPortletConfig(context, name);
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
        Object view = request.getAttribute(ViewRendererServlet.VIEW_ATTRIBUTE);
        System.out.println(name + " -> " + response.getIncludedUrl() + " view="
                + (view instanceof InternalResourceView ? ((InternalResourceView) view).getUrl() : view)
                + " model=" + request.getAttribute(ViewRendererServlet.MODEL_ATTRIBUTE));
    }
}
