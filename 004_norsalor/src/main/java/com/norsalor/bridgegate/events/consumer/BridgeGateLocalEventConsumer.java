/*
 * Marker subtype of the consumer callback that adds no methods of its own.
 */
package com.norsalor.bridgegate.events.consumer;

public interface BridgeGateLocalEventConsumer extends BaseEventConsumer {
}
