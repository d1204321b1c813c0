/*
 * Carries six running counters for one sender/receiver pair of AS2 identifiers. The three ids are
 * fixed at construction. The counters are AtomicLongs that callers update in place, either through
 * the public fields or through the getters, which return the same objects.
 */
package com.norsalor.bridgegate.clustering.as2;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AS2 traffic totals of one sender/receiver pair of AS2 identifiers (and the account it belongs to).
 */
public class SenderReceiver implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String senderId, receiverId, accountId;
    /**
     * AtomicLong is serializable, so the counts travel with the object when the stats holding it
     * are serialized, as AS2Stats.copy does.
     */
    public final AtomicLong totalMsgsSentSuccess = new AtomicLong(), totalMsgsSentFail = new AtomicLong(), totalMsgsRcvdSuccess = new AtomicLong(),
            totalMsgsRcvdFail = new AtomicLong(), totalServerBytesSent = new AtomicLong(), totalServerBytesRcvd = new AtomicLong();

    public SenderReceiver(String senderId, String receiverId, String accountId) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.accountId = accountId;
    }

    public String getSenderId() { return senderId; }
    public String getReceiverId() { return receiverId; }
    public String getAccountId() { return accountId; }
    public AtomicLong getTotalMsgsSentSuccess() { return totalMsgsSentSuccess; }
    public AtomicLong getTotalMsgsSentFail() { return totalMsgsSentFail; }
    public AtomicLong getTotalMsgsRcvdSuccess() { return totalMsgsRcvdSuccess; }
    public AtomicLong getTotalMsgsRcvdFail() { return totalMsgsRcvdFail; }
    public AtomicLong getTotalServerBytesSent() { return totalServerBytesSent; }
    public AtomicLong getTotalServerBytesRcvd() { return totalServerBytesRcvd; }
}
