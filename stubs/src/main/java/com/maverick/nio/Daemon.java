// Stand-in for the SSH library's daemon base class (the library is not served); Apache MINA SSHD does the work.
// configure() declares listening interfaces on a DaemonContext; startup() opens one MINA server per interface.
// MINA takes its algorithms from the JDK's providers: the hosts' class paths carry old Bouncy Castle releases
// that lack the EC curves MINA asks for.
package com.maverick.nio;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.sshd.common.config.VersionProperties;
import org.apache.sshd.server.SshServer;

public abstract class Daemon {

    static {
        if (System.getProperty("org.apache.sshd.security.provider.BC.enabled") == null) {
            System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        }
    }

    private final List<Runnable> shutdownHooks = new ArrayList<>();
    private List<SshServer> servers = new ArrayList<>();
    private volatile boolean started;

    protected Daemon() {}

    protected abstract void configure(DaemonContext context) throws IOException;

    public void addShutdownHook(Runnable hook) {
        shutdownHooks.add(hook);
    }

    public synchronized void startup() throws IOException {
        if (started) {
            return;
        }
        DaemonContext context = new DaemonContext();
        configure(context);
        servers = context.start();
        started = true;
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        started = false;
        for (SshServer server : servers) {
            try {
                server.stop(true);
            } catch (IOException ignored) {
            }
        }
        shutdownHooks.forEach(Runnable::run);
    }

    public boolean isStarted() {
        return started;
    }

    public static String getVersion() {
        return VersionProperties.getVersionProperties().get("sshd-version");
    }

    public static Date getReleaseDate() {
        try {
            URL url = VersionProperties.class.getResource("/org/apache/sshd/sshd-version.properties");
            return new Date(((JarURLConnection) url.openConnection()).getJarEntry().getTime());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
