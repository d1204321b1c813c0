/*
 * Runs both SOAP services over real HTTP against an embedded Tomcat that is started once for the
 * class and stopped after the last test. startAxis stores the server's base URL in a static field,
 * so call works only after it has run. Each test posts a hand-built SOAP 1.1 envelope through call
 * and checks the status code and a fragment of the response body.
 */
package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.ws.BGAxisServlet;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Deploys 001's two web services with the web application's Axis2 configuration (007_web4's
 * WEB-INF/conf/axis2.xml and WEB-INF/services) in BGAxisServlet on an embedded Tomcat, without the
 * rest of the application, and calls them over SOAP.
 */
public class AxisServicesTest {
    private static final String NS = "http://bridgegateservice.services.bridgegate.norsalor.com";
    private static Tomcat tomcat;
    private static String base;

    @BeforeClass
    public static void startAxis() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("axis-tomcat").toString());
        // Port 0 lets the operating system pick a free port; the real port is read back at the end
        // of startAxis, once the server has started.
        tomcat.setPort(0);
        // getConnector creates the default HTTP connector; without this call the server would have
        // no port to listen on.
        tomcat.getConnector();
        // The empty context path puts the servlet at the root, so services answer under
        // /services/. The docBase is relative to the working directory, so the test must run from
        // a folder beside 007_web4.
        Context ctx = tomcat.addContext("", new File("../007_web4/src/main/webapp").getAbsolutePath());
        // Load-on-startup makes the servlet initialize while tomcat.start runs, so the Axis2
        // configuration is loaded before the first request.
        Tomcat.addServlet(ctx, "axis", new BGAxisServlet()).setLoadOnStartup(1);
        ctx.addServletMappingDecoded("/services/*", "axis");
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/services/";
    }

    @AfterClass
    public static void stopAxis() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpResponse<String> call(String service, String action, String body) throws Exception {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>";
        // The SOAPAction header carries the quoted "urn:" action, for example
        // "urn:processWorkflow"; each call builds its own client.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + service))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"urn:" + action + "\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void bridgeGateServiceAnswersItsOperations() throws Exception {
        HttpResponse<String> r = call("BridgeGateService", "processWorkflow", "<ns:processWorkflow xmlns:ns=\"" + NS + "\">"
                + "<ns:account>acme</ns:account><ns:workflowGroup>orders</ns:workflowGroup><ns:workflow>inbound</ns:workflow></ns:processWorkflow>");
        // Passing the body as the assertion message shows any SOAP fault text when the status
        // check fails.
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains(">Account: acme, Workflow Group: orders, Workflow: inbound</ns:return>"));
        // 1.5 days after the epoch is whole day 1, negated
        r = call("BridgeGateService", "clientTest1", "<ns:clientTest1 xmlns:ns=\"" + NS + "\">"
                + "<ns:theDate>1970-01-02T12:00:00.000Z</ns:theDate><ns:negateAnswer>true</ns:negateAnswer></ns:clientTest1>");
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains(">-1</ns:return>"));
    }

    @Test
    public void dynamicServiceWithoutAWorkflowAnswersTheSystemError() throws Exception {
        HttpResponse<String> r = call("DynamicService", "dispatchWorkflowInOut", "<order xmlns=\"urn:test\"><id>1</id></order>");
        // With no workflow configured, the service must answer with HTTP 500 and a fault string
        // equal to the localized ERR_BG_SYS message.
        assertEquals(r.body(), 500, r.statusCode());
        assertTrue(r.body(), r.body().contains("<faultstring>" + LocalizedText.getLocalizedString("ERR_BG_SYS") + "</faultstring>"));
    }
}
