package com.norsalor.ftp.ssh.server;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cluster.events.RealTimeProcessEvent;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.rmi.RemoteException;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Real-time processing of files uploaded over SSH: hands each upload to the workflow engine, as the FTP server
 * does, so that the real-time workflows listening to the account start.
 */
public final class BGRTP {

    private BGRTP() {
    }

    /** The workflow engine of the server with this alias, if it can be reached. */
    public static Optional<IBridgeGateWorkFlow> isRemoteWfAvailable(String alias) {
        try {
            // Both a null engine and a NoSuchElementException from the lookup give an empty
            // result.
            return Optional.ofNullable(SystemManager.getBridgeGateWorkFlow(alias));
        } catch (NoSuchElementException e) {
            return Optional.empty();
        }
    }

    /**
     * @return true when the engine took the file for real-time processing
     */
    public static boolean realTimeProcess(String userName, String account, String filePath, String fullFileDirectory,
                                          CloudFileHistory cfh, String ipAddress) {
        // While the real-time monitor is off, nothing is sent and the caller gets false.
        if (!BridgeGateController.isRealTimeMonitorActive) {
            return false;
        }
        // Only the name part of filePath is used: "/in/a.txt" with fullFileDirectory "/data/u/in"
        // gives "/data/u/in/a.txt".
        File file = new File(fullFileDirectory, new File(filePath).getName());
        if (!file.exists()) {
            Log.warn(BGRTP.class, "Could not locate file " + file);
            return false;
        }
        // A null account is sent as an empty string.
        RealTimeProcessEvent event = new RealTimeProcessEvent("BridgeGateFTP", userName, account == null ? "" : account,
                filePath, file.getAbsolutePath(), cfh);
        String alias = BridgeGateController.getInstance().getAliasName();
        return isRemoteWfAvailable(alias).map(wf -> {
            try {
                boolean taken = wf.processRealTimeFiles(event);
                Log.info(BGRTP.class, "Sent message to server " + alias + " (" + taken + "): " + event + " from " + ipAddress);
                return taken;
            } catch (RemoteException | RuntimeException e) {
                Log.info(BGRTP.class, "Could not send data to the " + alias + " cluster: " + e.getMessage());
                return false;
            }
        }).orElse(false);
    }
}
