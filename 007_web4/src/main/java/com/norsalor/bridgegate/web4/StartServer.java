package com.norsalor.bridgegate.web4;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the web application in an embedded Tomcat: the webapp folder (system property "webapp",
 * default 007_web4/src/main/webapp) as context "/", on the port of system property "port"
 * (default 8080). Its classes (007, 001, 004 and their libraries) come from the JVM's class path.
 * Exits with status 1 when the application does not start.
 */
public class StartServer
{
    public static void main(String[] args) throws Exception
    {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("catalina.base", "target/tomcat")).getAbsolutePath());
        tomcat.setPort(Integer.getInteger("port", 8080));
        tomcat.getConnector();
        Context ctx = tomcat.addWebapp("", new File(System.getProperty("webapp", "007_web4/src/main/webapp")).getAbsolutePath());
        // Manifest Class-Path entries of some libraries name jars that do not exist
        ((StandardJarScanner) ctx.getJarScanner()).setScanManifest(false);
        tomcat.start();
        if (!ctx.getState().isAvailable()) {
            tomcat.stop();
            System.exit(1);
        }
        tomcat.getServer().await();
    }
}
