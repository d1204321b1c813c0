/*
 * Abstract contract for topic-based publishing. Consumers are added and removed per topic name,
 * and events are published to a topic name.
 */
package com.norsalor.bridgegate.events.publisher;

import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BaseEventConsumer;

public abstract class BaseEventPublisher {
	public abstract void addEventConsumer(BaseEventConsumer consumer, String topicName);
	public abstract void removeEventConsumer(BaseEventConsumer consumer, String topicName);
	public abstract void publishEvent(BridgeGateEvent be, String topicName);
}
