/*
 * Holds the two leaf counters for one workflow: inbound adds the file total it is given, and
 * outbound counts one per queued item.
 */
package com.norsalor.bridgegate.web4.schedule;

import com.norsalor.bridgegate.localization.LocalizedText;

public class QueueList {

    int inboundCounter = 0;
    int outboundCounter = 0;
    public QueueList() {

    }

    /**
     * A total of 0 or a negative value is added as is; nothing here checks it.
     */
    public void addInboundQueuedItem(int total) {
        inboundCounter += total;
    }

    public void addOutboundQueuedItem() {
        outboundCounter++;
    }

    public int getOutboundTotal(){

        return outboundCounter;
    }

    public int getInboundTotal(){

        return inboundCounter;
    }


    public String toString() {
        return LocalizedText.getLocalizedString("QUEUELIST") + "(" + LocalizedText.getLocalizedString("INBOUND_COUNTER_") +
                inboundCounter +", \n" + LocalizedText.getLocalizedString("OUTBOUND_COUNTER_") + outboundCounter +", )";
    }
}
