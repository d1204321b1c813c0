/*
 * Process-wide singleton that listens on the get-events topic, both locally and remotely, and
 * keeps recent AS2 server events in a bounded cache for lookup by key. consumeEvent routes each
 * event by its type bits. Receive success, receive failure and missing-partnership events are
 * stored under their inbox file name. MDN sent or unsent events are stored under the original
 * message id taken from the MDN. Stats updates go to SystemManager and are not cached. Callers
 * then read and drop entries with getEvent and removeEvent using the same keys.
 */
package com.norsalor.as2;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateLocalEventConsumer;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GetDataEventConsumer implements Serializable, 
                                             BridgeGateRemoteEventConsumer,
                                             BridgeGateLocalEventConsumer
{
    private static final long serialVersionUID = -4750305217253518630L;
    private final AtomicInteger maxQueueSize = new AtomicInteger(100);
    /**
     * The cache holds at most 5000 entries and drops any entry that is neither read nor written
     * for 30 minutes, so a stored event can vanish before anyone asks for it.
     */
    Cache<String, AS2ServerEvent> events = CacheBuilder.newBuilder()
            .maximumSize(5000)
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build();
    /**
     * Holder idiom: class initialisation creates the instance, and with it the listener
     * registration, once, on the first getInstance call.
     */
    private static class Holder
    {
        public static final GetDataEventConsumer INSTANCE = new GetDataEventConsumer();
    }
    
    /**
     * Registering here means that merely obtaining the instance subscribes it to both publishers.
     */
    private GetDataEventConsumer()
    {
        registerEventListeners();
    }
    
    public static GetDataEventConsumer getInstance()
    {
        return Holder.INSTANCE;
    }
    
    @Override
    public void consumeEvent(BridgeGateEvent ev)
    {
        // Events that are not AS2ServerEvent are ignored apart from the size log at the end.
        if(ev instanceof AS2ServerEvent)
        {
            try
            {
                AS2ServerEvent as2event=(AS2ServerEvent)ev;

                Log.debug(this.getClass(),"Event received: "+as2event+"\n\rConsuming event!");

                // incoming message events, keyed by inbox file name
                if(as2event!=null && ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS)!=0 ||
                   (as2event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL)!=0 || 
                   (as2event.getType() & AS2ServerEvent.AS2_MISSING_PARTNERSHIP)!=0))
                {
                    // String.valueOf turns non-string data into text; both values must be present
                    // for the event to be stored.
                    String fileName=as2event.getData("INBOX_FILENAME")!=null?
                                    String.valueOf(as2event.getData("INBOX_FILENAME")):
                                    null;
                    String as2ContentDisp=as2event.getData("AS2_CONTENT_DISPOSITION")!=null?
                                    String.valueOf(as2event.getData("AS2_CONTENT_DISPOSITION")):
                                    null;

                    // An empty file name or a missing content disposition keeps the event out of
                    // the cache even when the type matched.
                    if(fileName!=null && !fileName.isEmpty() && as2event!=null && as2ContentDisp!=null)
                    {
                        this.addEvent(fileName, as2event);
                        
                        Log.debug(this.getClass(),"addEvent() fileName="+fileName+" Event added: "+as2event);
                    }
                }
                // MDN events, keyed by the original message id
                else if(as2event!=null && ((as2event.getType() & AS2ServerEvent.AS2_MDN_SENT)!=0 ||
                        (as2event.getType() & AS2ServerEvent.AS2_UNABLE_TO_SEND_MDN)!=0)) 
                {
                    // If getMdn returns null, or the attribute is null (Guava caches reject null
                    // keys), the call throws and the catch below drops the event. An event
                    // carrying both receive and MDN bits is handled only by the receive branch
                    // above.
                    this.addEvent(as2event.getMdn().getAttribute("ORIGINAL_MESSAGE_ID"), as2event);
                }
                // stats update events
                else if(as2event!=null && (as2event.getType() & AS2ServerEvent.AS2_STATS_UPDATE)!=0)
                {
                    // Only stats events reach SystemManager, and they are never cached.
                    AS2Stats as2Stats=(as2event.getData("AS2_STATS")!=null)?
                            (AS2Stats)as2event.getData("AS2_STATS"):
                            null;
                    
                    if(as2Stats!=null)
                        SystemManager.updateAS2Stats(as2Stats);
                }
            }
            catch(Exception ex)
            {
                // Errors are printed and swallowed, so consumeEvent never throws to its caller.
                ex.printStackTrace();
            }
        }

        Log.debug(this.getClass(),"consumeEvent() current events size="+events.size());
    }
    
    /**
     * A put replaces any earlier event under the same key, so only the latest event per file name
     * or message id is kept. addEvent and getEvent lock on the cache object; removeEvent does not.
     */
    public void addEvent(String filename, AS2ServerEvent as2event)
    {
        synchronized(events) { events.put(filename, as2event); }
    }
    
    /**
     * Returns null when the key was never stored, was evicted for size, or expired after 30 idle
     * minutes.
     */
    public AS2ServerEvent getEvent(String filename)
    {
        synchronized(events) { return events.getIfPresent(filename); }
    }
    
    public void removeEvent(String filename)
    {
        events.invalidate(filename);
        
        Log.debug(this.getClass(),"removeEvent() filename="+filename);
    }

    /**
     * This only detaches the listeners. Cached events stay, and later getInstance calls return
     * this same detached instance, because the holder never creates another.
     */
    public void stopInstance()
    {
        this.unregisterEventListeners();
    }
    
    private void registerEventListeners()
    {
        BridgeGateRemoteEventPublisher.getInstance().addEventConsumer(this, Publisher.GETEVENTS_TOPIC);
        BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, Publisher.GETEVENTS_TOPIC);
    }
    
    public void unregisterEventListeners()
    {
        BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, Publisher.GETEVENTS_TOPIC);
        BridgeGateRemoteEventPublisher.getInstance().removeEventConsumer(this, Publisher.GETEVENTS_TOPIC);
    }
}
