/*
 * In-process publish/subscribe hub. One shared instance maps each topic name to a set of
 * consumers, and publishEvent calls each consumer of that topic synchronously on the caller's
 * thread. A topic entry appears on its first registration and is never removed, even after its
 * consumer set becomes empty.
 */
package com.norsalor.bridgegate.events.publisher;

import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BaseEventConsumer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeGateLocalEventPublisher extends BaseEventPublisher {

    /**
     * Created by the first getInstance call and returned on every later call.
     */
    private static BridgeGateLocalEventPublisher instance;

    private BridgeGateLocalEventPublisher() {

    }

    private Map<String, Collection<BaseEventConsumer>> topics = new HashMap<>();

    public static BridgeGateLocalEventPublisher getInstance() {
        if (instance == null) {
            instance = new BridgeGateLocalEventPublisher();
        }
        return instance;
    }

    @Override
    public void addEventConsumer(BaseEventConsumer consumer, String topicName) {
        if (topics.get(topicName) == null) {
            // Each consumer set is backed by a ConcurrentHashMap. A consumer added twice is held
            // once, and adding or removing during a publish loop does not throw
            // ConcurrentModificationException.
            topics.put(topicName, Collections.newSetFromMap(new ConcurrentHashMap<BaseEventConsumer, Boolean>()));
        }
        Collection<BaseEventConsumer> consumers = topics.get(topicName);
        consumers.add(consumer);
    }

    @Override
    public void removeEventConsumer(BaseEventConsumer consumer, String topicName) {
        // Removing from an unknown topic, or removing a consumer that is not registered, does
        // nothing.
        if (topics.get(topicName) != null) {
            Collection<BaseEventConsumer> consumers = topics.get(topicName);
            consumers.remove(consumer);
        }
    }

    @Override
    public void publishEvent(BridgeGateEvent be, String topicName) {
        if (topics.containsKey(topicName)) {
            for (BaseEventConsumer consumer : topics.get(topicName)) {
                // An exception from one consumer is caught and dropped so the remaining consumers
                // still get the event. Publishing to a topic with no entry does nothing.
                try {
                    consumer.consumeEvent(be);
                } catch (Exception e) {

                }
            }
        }
    }

}
