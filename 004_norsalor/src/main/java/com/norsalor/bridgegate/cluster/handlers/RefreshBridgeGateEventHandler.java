/*
 * Handles any cluster event by asking the BridgeGateController singleton to refresh the
 * BridgeGate; the event passed in is never read.
 */
package com.norsalor.bridgegate.cluster.handlers;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cluster.EventHandler;
import com.norsalor.bridgegate.events.ClusterEvent;

public class RefreshBridgeGateEventHandler implements EventHandler {

    @Override
    public void handle(ClusterEvent event) {
        BridgeGateController.getInstance().refreshBridgeGate();
    }
}
