package com.norsalor.bridgegate.cluster;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MessageListener;
import com.hazelcast.core.MultiMap;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.ClusterEvent;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

/**
 * Service layer for accessing the cluster.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface Cluster {

    /**
     * Returns a Lock identified by name, so callers using the same name share one lock.
     */
    public Lock lock(final String name);

    /**
     * Run the given callable in a thread on the given cluster member.
     * @param member    the Hazelcast member to execute Callable on
     * @param callable  the Callable to execute
     * @return          the Future containing the result
     */
    <T> Future<T> runOnServer(Member member, Callable<T> callable);

    /**
     * Run the given callable on a list of cluster members
     * @param target    the List of Hazelcast cluster members to execute the Callable on
     * @param callable  the Callable to execute
     * @return          the Map of Member to {@link Future}s, each future containing the result from the
     *                  execution of the Callable on the associated member
     */
    <T> Map<Member, Future<T>> runOnServers(Collection<Member> target, Callable<T> callable);

    /**
     * Returns the first response for a given Set of Hazelcast cluster members. Returns
     * null if no target returns data.
     * @param target    the target set to execute the Callable on
     * @param callable  the Callable to execute on each cluster member
     * @return          the determined result
     */
    <T> T getFirstResult(Collection<Member> target, Callable<T> callable);

    /**
     * Run the callable on any connected server except for this server.
     * @param callable    the callable to execute
     * @return          the Future result of the callable
     */
    <T> Future<T> runOnAny(Callable<T> callable);
    /**
     * Run the callable on the chosen server
     * @param callable    the callable to execute
     * @param       selfIncluded includes this server in the runnable
     * @return          the Future result of the callable
     */
    <T> Future<T> runOnAny(Callable<T> callable, boolean selfIncluded);

    /**
     * Similar to {@link #runOnAllRemote(Callable)}, except 'this' server is included. See {@link
     * #runOnAllRemote(Callable)} for further details.
     * @param callable    the callable to execute
     * @return          the Futures resulting from the execution of the given callable on all servers
     */
    <T> Map<Member, Future<T>> runOnAll(Callable<T> callable);

    /**
     * Run the callable with the possibility to exclude this server
     * @param callable    the callable to execute
     * @return the Future result of the callable with the possibility to determine if 'this' server is included.
     */
    <T> Map<Member, Future<T>> runOnAll(Callable<T> callable, boolean includeSelf);

    /**
     * Run the given callable on all server nodes other then the server this code runs on. The Map will contain
     * the callable with its expected output for each remote instance, using the Hazelcast Member as key. If
     * no other nodes are connected, an empty Map is returned.
     * @param callable    the Callable implementation to execute
     * @return          the Map of Hazelcast members mapped to their respective Futures.
     */
    <T> Map<Member, Future<T>> runOnAllRemote(Callable<T> callable);

    /**
     * Returns the local Hazelcast Cluster Member instance
     * @return  the local Member instance
     */
    Member getSelf();

    /**
     * Returns the set of all cluster members found, including this server itself
     * @return  the Set of Hazelcast Members currently connected
     */
    Collection<Member> members();

    /**
     * Returns the set of all Hazelcast cluster member addresses linking to the socket ports
     * used for server communication
     * @return  the Set of InetSocketAddresses of the cluster
     */
    Collection<InetSocketAddress> addresses();

    /**
     * Returns the cluster Member instance for a given address.
     * @param address       the address to find the matching Member for
     * @return              the Optional Member, or absent if not found
     */
    Optional<Member> getMember(InetSocketAddress address);

    /**
     * Returns the cluster Member instance for the given ServerLoadstats object.
     * @param serverStats   the ServerLoadStats specifying the Member to look for
     * @return              the Optional Member, or absent if not found
     */
    Optional<Member> getMember(ServerLoadStats serverStats);

    /**
     * Returns the ServerLoadStats object linked to the given Hazelcast cluster member, or
     * null if not found.
     * @param member    the Member to retrieve the stats for
     * @return          the ServerLoadStats object, or null if not found
     */
    ServerLoadStats getServerLoadStats(Member member);

    /**
     * Returns the ServerLoadStats object for a given address, or null if not found.
     * @param address   the address to return the server load stats for
     * @return          the corresponding ServerLoadStats object, or null
     */
    ServerLoadStats getServerLoadStats(InetSocketAddress address);

    /**
     * Returns a ServerLoadStats object mapper for all server load stats in the cluster matching some expectation
     * of that object.
     * @param mappingFunction   the Function to map given ServerLoadStats entry to some type
     * @return                  the ServerLoadstats corresponding to the mapping function, or null if not found
     */
    ServerLoadStats mapServerLoadStats(Function<ServerLoadStats,ServerLoadStats> mappingFunction);

    /**
     * Returns the map of server load stats for the given address set.
     * @param addresses     the set of addresses for which to return server load stats
     * @return              the Map of ServerLoadStats objects, mapped on their addresses.
     */
    Map<InetSocketAddress, ServerLoadStats> getServerLoadStats(Collection<InetSocketAddress> addresses);

    /**
     * Returns the available server load stats for this cluster.
     * @return  the available server load stats
     */
    Map<InetSocketAddress, ServerLoadStats> getServerLoadStats();

    /**
     * Updates and returns the ServerLoadStats of some server set using by
     * executing the given updater function atomically. The updater should have no
     * side effects, and should not rely on the variable return value, as the Cluster
     * implementation may apply the updater function multiple times.
     *
     * @param name      the name of the ServerLoadStats entry
     * @param updater   the function to apply to the entry value found
     * @return          the new ServerLoadStats object value after the function application
     */
    ServerLoadStats updateServerLoadStats(InetSocketAddress name,Function<ServerLoadStats,ServerLoadStats> updater);

    /**
     * Publishes a message to a given topic with a given set of arguments to all the
     * cluster servers.
     *
     * @param messageFormat the format of the message to publish. This can be used as a topic name.
     * @param message       the BridgeGateEvent holding the parameters
     */
    void publish(String messageFormat, BridgeGateEvent message);

    /**
     * Subscribes a given handler to the given topic, messageFormat. All published messages with
     * the message format as their topic name will be handled by the given handler
     * @param messageFormat     the topic to subscribe messages to
     * @param handler           the handler to handle incoming messages
     */
    void subscribe(String messageFormat, MessageListener<BridgeGateEvent> handler);

    /**
     * Returns a BlockingQueue, if available, to be used for synchronizing multiple serverTasks
     * @param name  the name of the BlockingQueue
     * @return      the BlockingQueue, or null if none created with the given name
     */
    <T> BlockingQueue<T> getQueue(String name, Class<T> typeArgument);

    /**
     * Returns a multimap with satisfying the given name
     * @param name  the name of the multimap to retrieve
     * @return      the requested MultiMap
     */
    <K,V> MultiMap<K,V> getMultimap(String name);

    /**
     * Returns the cluster Map with the given name
     * @param name  the name of the Map
     * @return      the Map in the cluster
     */
    <K,V> IMap<K, V> getMap(String name);

    /**
     * Send a cluster event to all connected servers
     * @param ev    the ClusterEvent to send
     */
    public void sendEvent(ClusterEvent ev);

    /**
     * Adds an event handler for a given ClusterEvent class. It handles any
     * of the ClusterEvents published ({@link #sendEvent(ClusterEvent)})
     * on the cluster.
     * @param clazz     the ClusterEvent class for which to add the corresponding handler
     * @param handler   the EventHandler for this class
     */
     public <E extends ClusterEvent> void addEventHandler(Class<E> clazz, EventHandler handler);

    /**
     * Removes the Eventhandler for the given event class
     * @param clazz     the ClusterEvent class
     * @param handler   the EventHandler to remove
     */
    public <E extends ClusterEvent> void removeEventHandler(Class<E> clazz, EventHandler handler);

    /**
     * Clears all EventHandlers for a given ClusterEvent class
     * @param clazz     the ClusterEvent class for which all handlers may be removed
     */
    public <E extends ClusterEvent> void clearEventHandlers(Class<E> clazz);

    /**
     * Add shutdown handler
     * @param r the handler to add
     */
    public void addShutdownHandler(Runnable r);

    /**
     * Clear shutdown handlers
     */
    public void clearShutdownHandlers();

    /**
     * Add a disconnect handler to the cluster
     * @param r the disconnect handler to add
     */
    public void addDisconnectHandler(Runnable r);

    /**
     * Adds a Listener instance which is notified when other servers
     * join or leave the cluster.
     *
     * @param listener      the ClusterListener to add
     * @return              the ID of the listener instance
     */
    public String addListener(ClusterListener<Member> listener);

    /**
     * Leave the cluster.
     */
    public void leave();

    /**
     * Checks if the Cluster is started and running. If the cluster instance is shutdown,
     * no more information can be retrieved from the cluster.
     *
     * @return  true if this Cluster has started, and has not been shutdown
     */
    public boolean isRunning();

    /**
     * Checks if the local server is the cluster master (first server). This is a
     * cluster-wide singular reference to one of all servers. Where needed, communications
     * can be shared across this single instance.
     * @return  true if this server is the cluster master, false otherwise
     */
    public boolean isMaster();

    /**
     * Removes the Listener instance from the list of available Listeners
     * @param id     the ID of the Listener instance
     */
    public void removeListener(String id);
    
    /**
     * Adds a ServerLoadStats object to the cluster.
     * 
     * @param stats the ServerLoadStats to add
     * 
     */
    public void restoreServerStats(ServerLoadStats stats);

}
