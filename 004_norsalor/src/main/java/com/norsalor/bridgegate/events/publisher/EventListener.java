/*
 * Hazelcast message listener that passes each cluster message to a live collection of consumers,
 * in iteration order, on the thread from which onMessage is called.
 */
package com.norsalor.bridgegate.events.publisher;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BaseEventConsumer;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;

public class EventListener implements MessageListener<BridgeGateEvent> 
{
	private Iterable<BaseEventConsumer> remoteConsumers;
    
	public EventListener(Iterable<BaseEventConsumer> remoteConsumers) 
    {
    	// A null collection is replaced with an empty list so onMessage never iterates over null.
    	if (remoteConsumers!=null)
    		this.remoteConsumers = remoteConsumers;
    	else
    		this.remoteConsumers = new ArrayList<>();
    }
 
    @Override
    public void onMessage(Message<BridgeGateEvent> m)
    {
        // Every event yielded by safeCast goes to each consumer in turn. An exception from a
        // consumer is not caught here and stops the remaining deliveries for that message.
        Iterable<BridgeGateEvent> msgIter = GeneralUtil.safeCast(m.getMessageObject(), BridgeGateEvent.class);
        
        for (BridgeGateEvent event : msgIter) 
        {
            for (BaseEventConsumer consumer : remoteConsumers) 
            {
                consumer.consumeEvent(event);
            }
       }
    }
	
	
}
