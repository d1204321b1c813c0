package com.norsalor.bridgegate.cluster.events;

import com.norsalor.bridgegate.events.ClusterEvent;

import java.io.Serializable;

/**
 * Initiate a refresh of the BridgeGate in the cluster.
 */
public final class RefreshBridgeGateEvent implements ClusterEvent, Serializable {
    /**
     * Carries no state; receiving it is the whole message.
     */
    private static final long serialVersionUID = 1;
}
