/*
 * Holds one AS2 server's state for the cluster: plain fields that callers set, plus two
 * collections guarded by this object's lock. The two collections are the identifiers with their
 * partners and the messages in flight, keyed by message id. initA2Identifiers resets the
 * identifiers from the AS2SenderIds setting, and updateA2Identifier then adds partners, and
 * identifiers not configured, as traffic shows them. The identifier list and the message map are
 * read out as copies, not as the live collections. copy() sends the whole object through Java
 * serialization, so it fails unless every object it holds is serializable.
 */
package com.norsalor.bridgegate.clustering.as2;

import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.as2.AS2Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The state of one AS2 server as the cluster sees it: where it runs (address, host, port, version, start
 * time), the AS2 identifiers it serves and their partners, its message totals (overall and per
 * sender/receiver pair), its recent errors, and the messages still in flight (by message id).
 */
public class AS2Stats implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean active;
    private String bgVersion, bgBuild, ipAddress, localhost, ipAddressKey, uniqueUID, msgListLabel, selectedAS2ID;
    private String port;
    private long serverStartTime;
    /**
     * Totals are strings, not numbers, and start at "0", so a server with no traffic reports zero
     * rather than null; callers replace them whole through the setters.
     */
    private String totalMsgsRcvd = "0", totalMsgsRcvdSuccess = "0", totalMsgsRcvdFail = "0", totalMsgsSent = "0", totalMsgsSentSuccess = "0",
            totalMsgsSentFail = "0", totalServerBytesRcvd = "0", totalServerBytesSent = "0";
    private List<String> as2IdIn = new ArrayList<>(), as2IdOut = new ArrayList<>(), alternateIPAddresses = new ArrayList<>();
    private List<SenderReceiver> totalsBySenderReceiver = new ArrayList<>();
    private List<AS2Error> errors = new ArrayList<>();
    /**
     * Changed only by the synchronized methods below, which hold this object's lock.
     */
    private final List<AS2Identifier> identifiers = new ArrayList<>();
    /**
     * LinkedHashMap keeps messages in the order they were first added; putting an id again
     * replaces its stats but keeps its place.
     */
    private final LinkedHashMap<String, AS2MessageStats> messages = new LinkedHashMap<>();

    /** A separate copy (the cluster map keeps its own). */
    public AS2Stats copy() {
        try {
            // Writing the object out and reading it back gives a deep copy, so the identifiers,
            // partner lists and message stats are new objects and changes to the copy do not reach
            // this instance. Any failure, such as a field that is not serializable, comes out as
            // an unchecked IllegalStateException.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (AS2Stats) in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to copy AS2 stats", e);
        }
    }

    /** The identifiers this server sends from (the server's AS2SenderIds setting). */
    public synchronized void initA2Identifiers() {
        // Clearing first drops every earlier identifier, including UNKNOWN ones added by
        // updateA2Identifier and the partners recorded on them, so each configured id starts over
        // with no partners.
        identifiers.clear();
        for (String id : BridgeGateController.getInstance().getAS2SenderIds()) identifiers.add(new AS2Identifier(null, id, AS2Constants.ID_TYPE.BGXML));
    }

    /** Records the partner of an identifier; an identifier not configured is added as UNKNOWN. */
    public synchronized void updateA2Identifier(String as2Id, String partnerAS2Id) {
        // The identifier match ignores case, but the partner check below uses exact equality. With
        // "ABC" configured, update("abc", "P1") adds P1 to ABC, a second identical call adds
        // nothing, and update("XYZ", "P1") appends XYZ as UNKNOWN with partner P1.
        AS2Identifier ident = identifiers.stream().filter(i -> as2Id.equalsIgnoreCase(i.getAs2Id())).findFirst().orElse(null);
        if (ident == null) identifiers.add(ident = new AS2Identifier(null, as2Id, AS2Constants.ID_TYPE.UNKNOWN));
        if (!ident.getAs2PartnerIds().contains(partnerAS2Id)) ident.addAs2PartnerId(partnerAS2Id);
    }

    /**
     * Returns a new list, so callers can iterate without the lock, but the AS2Identifier objects
     * in it are the same ones held here.
     */
    public synchronized List<AS2Identifier> getA2Identifiers() { return new ArrayList<>(identifiers); }

    /**
     * Adding an id already present replaces its stats; removing an id not present does nothing.
     */
    public synchronized void addMessage(String messageId, AS2MessageStats stats) { messages.put(messageId, stats); }
    public synchronized void removeMessage(String messageId) { messages.remove(messageId); }
    public synchronized void clearAS2MessageStats() { messages.clear(); }
    /**
     * Returns the stored stats object for one id, or null when the id is absent. The no-argument
     * overload below instead copies the whole map through ImmutableMap.copyOf, which keeps
     * insertion order and does not follow later changes.
     */
    public synchronized AS2MessageStats getAS2MessageStats(String messageId) { return messages.get(messageId); }

    /** A snapshot of the messages in flight, by message id. */
    public synchronized ImmutableMap<String, AS2MessageStats> getAS2MessageStats() { return ImmutableMap.copyOf(messages); }

    /**
     * Null and an address already listed (exact string match) are skipped, so each address appears
     * at most once.
     */
    public void addAlternateIPAddress(String ip) { if (ip != null && !alternateIPAddresses.contains(ip)) alternateIPAddresses.add(ip); }
    /**
     * Returns the list itself, not a copy.
     */
    public List<String> getAlternateIPAddresses() { return alternateIPAddresses; }

    public boolean isActive() { return active; }
    public void setActive(boolean b) { active = b; }
    public String getBgVersion() { return bgVersion; }
    public void setBgVersion(String s) { bgVersion = s; }
    public String getBgBuild() { return bgBuild; }
    public void setBgBuild(String s) { bgBuild = s; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String s) { ipAddress = s; }
    public String getLocalhost() { return localhost; }
    public void setLocalhost(String s) { localhost = s; }
    public String getIpAddressKey() { return ipAddressKey; }
    public void setIpAddressKey(String s) { ipAddressKey = s; }
    public String getUniqueUID() { return uniqueUID; }
    public void setUniqueUID(String s) { uniqueUID = s; }
    public String getMsgListLabel() { return msgListLabel; }
    public void setMsgListLabel(String s) { msgListLabel = s; }
    public String getSelectedAS2ID() { return selectedAS2ID; }
    public void setSelectedAS2ID(String s) { selectedAS2ID = s; }
    public String getPort() { return port; }
    public void setPort(String p) { port = p; }
    public long getServerStartTime() { return serverStartTime; }
    public void setServerStartTime(long t) { serverStartTime = t; }
    public List<String> getAs2IdIn() { return as2IdIn; }
    public void setAs2IdIn(List<String> l) { as2IdIn = l; }
    public List<String> getAs2IdOut() { return as2IdOut; }
    public void setAs2IdOut(List<String> l) { as2IdOut = l; }
    public List<SenderReceiver> getTotalsBySenderReceiver() { return totalsBySenderReceiver; }
    public void setTotalsBySenderReceiver(List<SenderReceiver> l) { totalsBySenderReceiver = l; }
    public List<AS2Error> getErrors() { return errors; }
    public void setErrors(List<AS2Error> l) { errors = l; }
    public String getTotalMsgsRcvd() { return totalMsgsRcvd; }
    public void setTotalMsgsRcvd(String s) { totalMsgsRcvd = s; }
    public String getTotalMsgsRcvdSuccess() { return totalMsgsRcvdSuccess; }
    public void setTotalMsgsRcvdSuccess(String s) { totalMsgsRcvdSuccess = s; }
    public String getTotalMsgsRcvdFail() { return totalMsgsRcvdFail; }
    public void setTotalMsgsRcvdFail(String s) { totalMsgsRcvdFail = s; }
    public String getTotalMsgsSent() { return totalMsgsSent; }
    public void setTotalMsgsSent(String s) { totalMsgsSent = s; }
    public String getTotalMsgsSentSuccess() { return totalMsgsSentSuccess; }
    public void setTotalMsgsSentSuccess(String s) { totalMsgsSentSuccess = s; }
    public String getTotalMsgsSentFail() { return totalMsgsSentFail; }
    public void setTotalMsgsSentFail(String s) { totalMsgsSentFail = s; }
    public String getTotalServerBytesRcvd() { return totalServerBytesRcvd; }
    public void setTotalServerBytesRcvd(String s) { totalServerBytesRcvd = s; }
    public String getTotalServerBytesSent() { return totalServerBytesSent; }
    public void setTotalServerBytesSent(String s) { totalServerBytesSent = s; }
}
