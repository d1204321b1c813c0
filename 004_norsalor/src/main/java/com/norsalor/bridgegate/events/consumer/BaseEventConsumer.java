/*
 * Callback contract through which a publisher hands each event to a registered consumer.
 */
package com.norsalor.bridgegate.events.consumer;

import com.norsalor.bridgegate.events.BridgeGateEvent;

public interface BaseEventConsumer {
	public abstract void consumeEvent(BridgeGateEvent be);
}
