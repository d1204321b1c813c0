/*
 * Carries one real-time processing request between cluster nodes: six values fixed in the
 * constructor, read back through getters, and serialized with the event, so a non-null
 * CloudFileHistory must itself be serializable for the event to be sent.
 */
package com.norsalor.bridgegate.cluster.events;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.events.ClusterEvent;

import java.io.Serializable;

public class RealTimeProcessEvent implements ClusterEvent, Serializable {

    /**
     * Kept at 1 so nodes read each other's serialized events as the same class version.
     */
    private static final long serialVersionUID = 1;

    private final String type;
    private final String user;
    private final String account;
    private final String fileName;
    private final String fullFileName;
    private final CloudFileHistory cloudFileHistory;
    /**
     * Values are stored as given with no null checks, so any getter may return null.
     */
    public RealTimeProcessEvent(String type, String user, String account, String fileName, String fullFileName, CloudFileHistory cloudFileHistory) {
        this.type = type;
        this.user = user;
        this.account = account;
        this.fileName = fileName;
        this.fullFileName = fullFileName;
        this.cloudFileHistory = cloudFileHistory;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getAccount() {
        return account;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullFileName() {
        return fullFileName;
    }

    @Override
    public String toString() {
        // Lists only the five string fields; cloudFileHistory is left out of the log text.
        return MoreObjects.toStringHelper(this.getClass())
                .add("type", getType())
                .add("user", getUser())
                .add("account", getAccount())
                .add("fileName", getFileName())
                .add("fullFileName", getFullFileName())
                .toString();
    }

    public CloudFileHistory getCloudFileHistory() {
        return cloudFileHistory;
    }
}
