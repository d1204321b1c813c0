/*
 * Copies a service pack archive to every cluster member and then applies it one server at a time.
 * distributeServicePack pushes the archive from servicepack/tmp to each remote member over its
 * portal GUI connection, then copies it locally. Failures are recorded in the errors list that
 * getErrors exposes. performSoftwareUpgrade works through the active remote servers on a
 * background thread, waiting for each one to rejoin the cluster or time out before starting the
 * next, and it upgrades this server last. The local step refreshes the upgrader jar from the
 * archive. On Windows it then launches the upgrader in a separate JVM; on other systems it leaves
 * a deploy flag and stops the server.
 */
package com.norsalor.bridgegate.clustering;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.SettableFuture;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterListener;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SoftwareInstall {

    /**
     * The code here never clears this list. It accumulates across every call on this instance, and
     * getErrors hands out this same list.
     */
    ArrayList<String> errors = new ArrayList<String>();

    /**
     * Every failure becomes a localized message in errors rather than an exception, so callers
     * must check getErrors afterwards.
     */
    public void distributeServicePack(String servicePackName) {

        // Names that would resolve outside servicepack/tmp, such as ../x, are rejected before any
        // path is built from them.
        if (!isWithinServicePackFolder(servicePackName)) {
            errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + servicePackName + LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED"));
            return;
        }

        String fileLocation = FileUtil.prefixFile("servicepack/tmp/" + servicePackName, 4);
        File file = new File(fileLocation);

        // The exception is thrown and caught right here only to turn a missing archive into an
        // errors entry.
        try {
            if (!file.exists()) {
                throw new BridgeGateException(LocalizedText.encodeKey("ERR_LOC_BG_SERVICE_PACK_") + fileLocation);
            }
        } catch (BridgeGateException e) {
            errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + fileLocation + LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED"));
        }

        // Errors left by earlier calls on this instance also stop the method here.
        if (errors.size() > 0) return;

        try {

            // A length above Integer.MAX_VALUE only records an error, and distribution still goes
            // ahead afterwards.
            if (file.length() > Integer.MAX_VALUE) {
                errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN")
                        + " File too large. Line 72. SoftwareInstall.java.");
            }

            // push the file locally and remote
            writeFileToAllServers(file, fileLocation, "servicepack/" + servicePackName);

        } catch (Exception e) {
            // Any failure from a remote member or from the local copy ends up here. The first log
            // line is a hint for SSL setups, and the second carries the cause.
            Log.error(this.getClass(), "SoftwareIntall.distributeServicePack() - If attempting to use a SSL connection during a service pack update, ensure that SERVER_URL is setup to handle https");
            Log.error(this.getClass(), "SoftwareIntall.distributeServicePack() - Error distributing service pack: " + e.getMessage(), e);
            errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN"));
        }
    }

    /**
     * Each member's future is awaited in turn, so a slow member holds up the rest. Any exception
     * stops the loop and skips the local copy, which happens only after every remote member has
     * been sent the request.
     */
    private void writeFileToAllServers(File file, String srcFileName, String fileName) throws Exception {

        Map<Member, Future<PortalInfo>> portalInformations = SystemManager.getCluster().runOnAllRemote(new GetPortalInformation());

        for (Map.Entry<Member, Future<PortalInfo>> portalInfoMember : portalInformations.entrySet()) {

            PortalInfo portalInfo = portalInfoMember.getValue().get();
            Member member = portalInfoMember.getKey();

            String serverURL = member.getSocketAddress().getAddress().getHostAddress() + ":" + portalInfo.getPort();
            // https must be tested first because every https protocol string also starts with
            // http. Any other protocol leaves the URL without a scheme.
            if (portalInfo.getProtocol().startsWith("https")) {
                serverURL = "https://" + serverURL;
            } else if (portalInfo.getProtocol().startsWith("http")) {
                serverURL = "http://" + serverURL;
            }
            if (!serverURL.endsWith("/portal/gui")) {
                serverURL = serverURL + "/portal/gui";
            }
            // srcFileName is the source path and fileName the destination path. The returned list
            // alternates parts, and only the even-indexed ones are joined into fileData.
            ArrayList fileParts = GUIServletConnection.sendRequest(serverURL, "_Fbin", srcFileName, fileName, portalInfo.getUserName(), portalInfo.getPassword(), portalInfo.getVersion(), true);
            String fileData = "";
            for (int i = 0; i < fileParts.size(); i = i + 2) {
                fileData += (String) fileParts.get(i);
            }
        }
        //write local file
        java.nio.file.Files.copy(file.toPath(), Paths.get(FileUtil.prefixFile(fileName, 4)), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the remote servers straight away, without waiting for any of them to be upgraded.
     */
    public FluentIterable performSoftwareUpgrade(String servicePackName) {
        final FluentIterable<ServerLoadStats> remote = FluentIterable.from(SystemManager.activeRemoteServers());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Splits the servers into head and tail; each step of applyRemoteUpgrade handles
                // the head and recurses on the tail.
                applyRemoteUpgrade(remote.first(), remote.skip(1), servicePackName);
            }
        }).start();
        return remote;
    }

    /**
     * With remote servers A, B and C, it upgrades A, waits, then B, waits, then C, waits, and then
     * the empty call upgrades this server. Each recursive step runs on a listener or scheduler
     * thread, not in a loop here.
     */
    private void applyRemoteUpgrade(final Optional<ServerLoadStats> first, final FluentIterable<ServerLoadStats> rest, final String servicePackName) {
        if (first.isPresent()) {
            final ServerLoadStats input = first.get();
            // Passes the listener id to both the listener and the timeout. onJoin may fire before
            // the id is set below, and get() blocks until it is.
            final SettableFuture<String> listenerF = SettableFuture.create();
            // single token: only the first of the rejoin listener or the timeout moves on to the next server
            final BlockingQueue<Boolean> applyNext = new ArrayBlockingQueue<Boolean>(1);
            applyNext.add(Boolean.TRUE);

            // This runs after the configured number of minutes whether or not the server came
            // back. It unregisters the listener and moves on only if the token is still there.
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    try {
                        SystemManager.getCluster().removeListener(listenerF.get());
                        Log.info(this.getClass(), "Service Pack application to remote server " + first.get().getIpAddress()
                                + " exceeded timeout " + BridgeGateController.getServicePackDeploymentTimeOut() + "minutes. Applying Service Pack to the remaining servers now.");
                        if (applyNext.poll() != null) {
                            applyRemoteUpgrade(rest.first(), rest.skip(1), servicePackName);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            };

            ClusterListener listener = new ClusterListener<Member>() {
                @Override
                public void onJoin(final Member newMember) {
                    // Any member joining from the same host string as the server's IP address
                    // counts as that server's restart.
                    if (newMember.getSocketAddress().getHostString().equals(input.getIpAddress())) {
                        try {
                            SystemManager.getCluster().removeListener(listenerF.get());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        if (applyNext.poll() != null) {
                            applyRemoteUpgrade(rest.first(), rest.skip(1), servicePackName);
                        }
                    }
                }

                @Override
                public void onLeave(Member member) {
                }
            };

            try {
                // If the upgrade call throws, the error is only logged, and the chain still waits
                // for a rejoin or the timeout before moving on.
                for (ISystem theSys : SystemManager.getSystem(input)) {
                    theSys.localPerformSoftwareUpgrade(servicePackName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (input != null) {
                    Log.debug(this.getClass(), LocalizedText.getLocalizedString("ERR_DOWN_SERV_") + input.getName());
                }
            }

            // The listener is registered only after the upgrade call returns, so only joins after
            // that point are seen.
            String listenerId = SystemManager.getCluster().addListener(listener);
            listenerF.set(listenerId);
            ConcurrentUtil.schedule(BridgeGateController.getServicePackDeploymentTimeOut(), TimeUnit.MINUTES, timeout);
        } else {
            // No remote servers are left, so this server is upgraded after every remote one has
            // rejoined or timed out.
            localPerformSoftwareUpgrade(servicePackName);
        }

    }

    /**
     * Every exception, including one for a bad name, is logged and swallowed, so callers get no
     * sign of failure.
     */
    public void localPerformSoftwareUpgrade(String servicePackName) {
        try {
            if (!isWithinServicePackFolder(servicePackName)) {
                throw new IOException("Invalid service pack name: " + servicePackName);
            }
            String bgRootDir = BridgeGateController.getInstance().getBridgeGateRootDir();
            String fileLoc = bgRootDir + "/servicepack/" + servicePackName;

            boolean upgraderInSP = false;
            try {
                // If refreshing the upgrader fails, the existing lib/bgupgrade.jar is used.
                upgraderInSP = updateUpgrader(bgRootDir, fileLoc);
            } catch (Exception ex) {
                Log.error(this.getClass(), "An error occurred updating the BridgeGate Upgrader.", ex);
            }

            String os_name = System.getProperty("os.name");
            if (os_name.toLowerCase().contains("windows")) {
                String relUpgraderJarPath = "/lib/bgupgrade.jar";
                // Uses the java binary of the running JRE.
                String javaCmd = new StringBuilder(System.getProperty("java.home"))
                        .append(File.separator).append("bin")
                        .append(File.separator).append("java").toString();
                List<String> cmd = new ArrayList<String>();
                cmd.add(javaCmd);
                cmd.add("-classpath");
                cmd.add(new File(bgRootDir, relUpgraderJarPath).getAbsolutePath());
                cmd.add("com.norsalor.util.SoftwareUpgrader");
                cmd.add(fileLoc);
                File logDir = new File(bgRootDir, "logs");
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(new File(bgRootDir));
                // Output goes under the root's logs folder. For example, sp1.zip writes
                // sp1.zip_install.log and sp1.zip_error.log.
                pb.redirectOutput(new File(logDir, servicePackName + "_install.log"));
                pb.redirectError(new File(logDir, servicePackName + "_error.log"));
                Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_PERFORM_SOFTWARE_UPGRADE_") + cmd);

                pb.start();
                Thread.sleep(1000);

            } else {
                // The empty file at servicepack/deploy/<name> is the flag. Its presence, not its
                // content, marks the pack to be deployed at restart.
                String deployTrigger = bgRootDir + "/servicepack/deploy/" + servicePackName;
                Log.info(this.getClass(), "Creating flag to deploy SP on restart.  ");
                File deploySP = new File(deployTrigger);
                new File(deploySP.getParent()).mkdirs();
                Log.info(this.getClass(), "Will deploy SP at restart " + deployTrigger);
                deploySP.createNewFile();
                Log.info(this.getClass(), "Running /bridgegate/bin/stopBG to shutdown BridgeGate");
                Runtime rt = Runtime.getRuntime();
                // The stop script is run from a fixed absolute path, independent of bgRootDir.
                rt.exec("sh /bridgegate/bin/stopBG");
                Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_PERFORM_SOFTWARE_UPGRADE_"));
            }

        } catch (Exception e) {
            Log.error(this.getClass(), "Could not install service pack:", e);
        }
    }

    /**
     * Overwrites lib/bgupgrade.jar under the root with the archive's bridgegate/lib/bgupgrade.jar.
     * If the archive has no such entry, it returns false without touching any file.
     */
    private boolean updateUpgrader(String bgRootDir, String fileLoc) throws IOException {
        try (ZipFile spZip = new ZipFile(fileLoc)) {
            ZipEntry upgraderEntry = spZip.getEntry("bridgegate/lib/bgupgrade.jar");
            if (upgraderEntry == null) {
                return false;
            }

            File localUpgraderJar = new File(bgRootDir + "/lib/bgupgrade.jar");

            try (FileOutputStream localOut = new FileOutputStream(localUpgraderJar); InputStream upgraderSrc = spZip.getInputStream(upgraderEntry)) {

                byte[] buf = new byte[1024];
                int bytesRead;
                // read blocks until it gets data and returns -1 only at the end of the stream, so
                // the loop copies the whole entry.
                while ((bytesRead = upgraderSrc.read(buf)) > -1) {
                    localOut.write(buf, 0, bytesRead);
                }

            }

            long modTime = upgraderEntry.getTime();
            // ZipEntry.getTime returns -1 when the archive stores no time, and in that case the
            // file keeps its write time.
            if (modTime > 0L) {
                localUpgraderJar.setLastModified(modTime);
            }

        }

        return true;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    /**
     * Checks the name against the relative base servicepack/tmp without using the file system. For
     * example, sp1.zip resolves to servicepack/tmp/sp1.zip and passes. ../x normalizes to
     * servicepack/x and fails. "." normalizes to the base itself and fails. An absolute path
     * replaces the base on resolve and fails.
     */
    private static boolean isWithinServicePackFolder(String servicePackName) {
        if (servicePackName == null || servicePackName.isEmpty()) {
            return false;
        }
        try {
            Path base = Paths.get("servicepack", "tmp");
            Path resolved = base.resolve(servicePackName).normalize();
            return !resolved.equals(base) && resolved.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
