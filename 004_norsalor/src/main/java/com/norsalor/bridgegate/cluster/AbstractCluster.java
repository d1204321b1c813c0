/*
 * Base for cluster backends that keeps a thread-safe registry of event handlers keyed by event
 * class, and builds multi-member helpers on the single-member runOnServer and addresses that
 * subclasses supply. The inner listener takes each published event, copies the handlers registered
 * for its runtime class, and runs each one.
 */
package com.norsalor.bridgegate.cluster;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.Subscribe;
import com.hazelcast.core.Member;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.events.ClusterEvent;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.log.Log;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base Cluster class
 *
 */
public abstract class AbstractCluster implements Cluster {

    /**
     * Handler for ClusterEvents. This object listens for a ClusterEvent message on
     * any server and uses the eventHandlerMap to call the appropriate ClusterEvent
     * handler for the message.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public class ClusterEventListener implements MessageListener<ClusterEvent> {

        @Override
        @Subscribe
        public void onMessage(Message<ClusterEvent> m) {
            ClusterEvent ev = m.getMessageObject();
        
            if (ev != null) {
                // for each registered handler for the current Event class, handle event
                Collection<EventHandler> handlers;
                // Guava's synchronized multimap must be locked on itself while a view is iterated;
                // copying under the lock lets handlers run without holding it, so a handler can
                // add or remove handlers safely.
                synchronized (eventHandlerMap) {
                    // Lookup uses the exact class, so a handler registered for a superclass is not
                    // run for a subclass event; an unknown class yields an empty view, not null.
                    handlers = new ArrayList<>(eventHandlerMap.get(ev.getClass()));
                }
                for (EventHandler handler : handlers) {
                    ConcurrentUtil.blocking(() -> {
                        handler.handle(ev);
                    });
                }
            }
        
        }
    }

    /**
     * Map of ClusterEvent classes to EventHandler instances. Each instance
     * handles events of its registered class, using the {@link EventHandler#handle(ClusterEvent) }
     * method.
     */
    private Multimap<Class<? extends ClusterEvent>, EventHandler> eventHandlerMap;

    public AbstractCluster() {
        eventHandlerMap = Multimaps.synchronizedMultimap(
                ArrayListMultimap.<Class<? extends ClusterEvent>, EventHandler>create());
    }

    /*
        Returns the cluster event handlers for a given ClusterEvent class.
    */
    public Collection<EventHandler> getEventHandlers(Class<? extends ClusterEvent> clazz) {
        // This is the live view, not a copy, so a caller iterating it should hold the map's lock
        // as the listener does.
        return eventHandlerMap.get(clazz);
    }

    @Override
    public <T> Map<Member,Future<T>> runOnServers(Collection<Member> members, Callable<T> callable) {
        Map<Member,Future<T>> results = new HashMap<>();
        for (Member member: members) {
            // A member listed twice runs the callable twice, but only its last future is kept.
            results.put(member,runOnServer(member, callable));
        }

        return results;
    }

    @Override
    public <T> T getFirstResult(Collection<Member> members, Callable<T> callable) {
        T result = null;
        // Members are tried one at a time, each blocking until done; a failure or null moves on,
        // and the first non-null ends the loop. For A throwing, B giving null and C giving "x",
        // the result is "x"; an empty collection gives null.
        for (Member instance: members) {
            try {
                result = runOnServer(instance, callable).get();
            } catch (ExecutionException | InterruptedException e) {
                Log.debug(getClass(), "Could not execute request on " + instance,e);
                continue;
            }
            if (result == null) continue;
            else break;
        }
        return result;
    }

    @Override
    public Map<InetSocketAddress, ServerLoadStats> getServerLoadStats() {
        return getServerLoadStats(addresses());
    }

    @Override
    public <E extends ClusterEvent> void addEventHandler(Class<E> eventClass, EventHandler handler) {
        // Duplicate pairs are kept, so a handler added twice runs twice per event;
        // removeEventHandler drops one such pair.
        eventHandlerMap.put(eventClass,handler);
    }

    @Override
    public <E extends ClusterEvent> void removeEventHandler(Class<E> eventClass, EventHandler handler) {
        eventHandlerMap.remove(eventClass,handler);
    }

    @Override
    public <E extends ClusterEvent> void clearEventHandlers(Class<E> eventClass) {
        eventHandlerMap.removeAll(eventClass);
    }
}
