package com.norsalor.bridgegate.cluster;

import com.norsalor.bridgegate.events.ClusterEvent;

/**
 * Handler for any cluster event received. The handler is registered with a cluster event type which
 * is the Class of the expected message. The cluster searches the map of ClusterEvent
 * classes to EventHandler instances for an implementation that deals with the incoming message type.
 *
 *
 */
@FunctionalInterface
public interface EventHandler {

    /**
     * Handle some incoming cluster event
     * @param ev    the ClusterEvent to handle
     */
    public void handle(ClusterEvent ev);
}
