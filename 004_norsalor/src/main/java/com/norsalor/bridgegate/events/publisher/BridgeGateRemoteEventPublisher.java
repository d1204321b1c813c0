/*
 * Publishes events cluster-wide. publishEvent hands the event to the cluster under the topic name
 * instead of calling consumers directly, and consumers receive events through a cluster
 * subscription. The first consumer added for a topic creates that topic's set and subscribes one
 * EventListener over it, so later consumers join the same set without a new subscription. When
 * enabled is false, adding, removing, publishing, asserting consumers and subscribing all return
 * at once.
 */
package com.norsalor.bridgegate.events.publisher;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BaseEventConsumer;
import com.norsalor.util.log.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeGateRemoteEventPublisher extends BaseEventPublisher
{
	private Map<String, Collection<BaseEventConsumer>> topics;
	
	/**
	 * The JVM initializes this holder, and so the instance, on first access.
	 */
	static class InstanceHolder
	{
		static BridgeGateRemoteEventPublisher _instance = new BridgeGateRemoteEventPublisher();
	}
	
	private boolean enabled = true;

	private BridgeGateRemoteEventPublisher()
	{
		topics = new HashMap<String, Collection<BaseEventConsumer>>();
	}

	public static BridgeGateRemoteEventPublisher getInstance()
	{
		return InstanceHolder._instance;
	}

	/**
	 * Installs a fresh instance with an empty topic map and enabled set to true. Callers that
	 * still hold the previous reference keep using the old object.
	 */
	public static BridgeGateRemoteEventPublisher resetInstance()
	{
	    InstanceHolder._instance = new BridgeGateRemoteEventPublisher();
	    return InstanceHolder._instance;
	}

	@Override
	public void addEventConsumer(final BaseEventConsumer consumer, final String topicName)
	{
		if (!enabled) return;
		
		if (topics.get(topicName)==null) {
			
			// The set is stored before subscribing, and the listener keeps a reference to this
			// same set. Consumers added afterwards therefore also receive cluster messages.
			final Set<BaseEventConsumer> remoteConsumers = Collections.<BaseEventConsumer>newSetFromMap(new ConcurrentHashMap<BaseEventConsumer, Boolean>());
			topics.put(topicName, remoteConsumers);
			subscribeToTopic(topicName, remoteConsumers);
		}
		
		final Collection<BaseEventConsumer> remoteConsumers = topics.get(topicName);
		remoteConsumers.add(consumer);
	}

	@Override
	public void removeEventConsumer(BaseEventConsumer consumer, String topicName) {
		if (!enabled) return;
		
		if (topics.get(topicName)!=null) {
			final Collection<BaseEventConsumer> remoteConsumers = topics.get(topicName);
			remoteConsumers.remove(consumer);
		}
	}

	@Override
	public void publishEvent(final BridgeGateEvent be, final String topicName) {
		if (!enabled) return;
		
		Log.debug(this.getClass(), () -> String.format("Event[%s] Topic[%s]",be.toString(), topicName));
		
		
        final Cluster cluster = SystemManager.getCluster();
        
        // Consumers are not called here. They are reached only through the listener registered by
        // subscribeToTopic.
        cluster.publish(topicName, be);
	}
	
	
	/**
	 * Adds the consumer only if it is not already in the topic's set, and a missing topic is
	 * created and subscribed through addEventConsumer. Any exception is printed and not rethrown.
	 */
	public void assertConsumer(String topicName, BaseEventConsumer consumer) {

	    if (!enabled) return;
		
		try {
			if ((topics != null) && (topics.get(topicName) == null)) {
				addEventConsumer(consumer, topicName);
			}
			else if ((topics != null) && (topics.get(topicName) != null)) {
				if (!topics.get(topicName).contains(consumer)) {
					addEventConsumer(consumer, topicName);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void assertTopicExists(String topicName) {
	}
	
	private void subscribeToTopic(String topicName, Iterable<BaseEventConsumer> remoteConsumers)
	{
		if (!enabled) return;
		
		assertTopicExists(topicName);
		
		Cluster cluster = SystemManager.getCluster();

		// Each call registers a new listener. addEventConsumer calls this only when the topic has
		// no set yet, so each topic is subscribed once per instance.
		cluster.subscribe(topicName, new EventListener(remoteConsumers));
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
