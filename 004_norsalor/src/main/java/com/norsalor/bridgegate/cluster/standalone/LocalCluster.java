package com.norsalor.bridgegate.cluster.standalone;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Futures;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.hazelcast.core.MultiMap;
import com.hazelcast.spi.exception.TargetNotMemberException;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cluster.AbstractCluster;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.cluster.ClusterListener;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.ClusterEvent;
import com.norsalor.bridgegate.settings.ClusterSettings;
import com.norsalor.util.ConcurrentUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class LocalCluster extends AbstractCluster implements Cluster {

    private final Member local;

    /**
     * Static, so every LocalCluster in the JVM shares it: a given key always yields the same
     * ReentrantLock, and entries are never removed.
     */
    private static Map<String, Lock> locks = Maps.newConcurrentMap();
    /**
     * Queues are created lazily per name and kept for the life of the cluster.
     */
    private final Map<String, BlockingQueue> queues = Maps.newConcurrentMap();
    /**
     * Each topic's EventBus is created on the first publish or subscribe for that name, with the
     * name as its identifier.
     */
    private final Map<String, EventBus> topics = Maps.newConcurrentMap();
    /**
     * Copy-on-write lists let handlers be added while another thread, such as the shutdown hook,
     * is iterating.
     */
    private final List<Runnable> shutdownHandlers = Lists.newCopyOnWriteArrayList();
    private final List<Runnable> disconnectHandlers = Lists.newCopyOnWriteArrayList();
    private final ExecutorService pool;

    /**
     * Starts true and is cleared only by leave().
     */
    private boolean running = true;

    /**
     * Single snapshot of this server's load; each stats method reads or replaces it atomically.
     */
    private AtomicReference<ServerLoadStats> stats;

    /**
     * The stats and the local member are set up before the internal event topic is registered, and
     * the shutdown hook is added last.
     */
    public LocalCluster(BridgeGateController ctrl, ClusterSettings settings) {

        stats = new AtomicReference<>(generateBaseStats(ctrl));

        local = new MockMember(InetAddress.getLoopbackAddress(), 0);

        pool = createThreadPool(settings);

        // sendEvent posts on this same topic name, so each ClusterEvent sent reaches every handler
        // that getEventHandlers returns for ClusterEvent.
        topics.computeIfAbsent("__INTERNAL_CUSTOM_EVENTS", EventBus::new)
                .register(new InternalMessageListener(new MessageListener<ClusterEvent>() {
                    @Override
                    public void onMessage(Message<ClusterEvent> message) {
                        getEventHandlers(ClusterEvent.class)
                                .forEach(handler -> handler.handle(message.getMessageObject()));
                    }
                }));

        // At JVM exit the hook runs whatever handlers are in the list then, in insertion order;
        // clearShutdownHandlers() beforehand means none run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownHandlers.forEach(Runnable::run)));
    }

    /**
     * Core size 0 means the first task starts one thread, and idle threads end after 5 seconds.
     * Extra threads, up to getMaxThreads(), start only once 500 tasks are queued. When all threads
     * are busy and the queue is full, the default policy rejects a task with
     * RejectedExecutionException.
     */
    private ExecutorService createThreadPool(ClusterSettings settings) {

        return new ThreadPoolExecutor(0, settings.getMaxThreads(),
                5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(500),
                ConcurrentUtil.namedThreadFactory("local-cluster-thread"));
    }

    @Override
    public com.google.common.base.Optional<Member> getMember(InetSocketAddress address) {
        // InetSocketAddress equality compares both host and port, so only the loopback address
        // with port 0 matches.
        return address.equals(this.local.getSocketAddress()) ? com.google.common.base.Optional.of(local) : com.google.common.base.Optional.absent();
    }

    private ServerLoadStats generateBaseStats(BridgeGateController ctrl){

        String address;
        try {
            address = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            address = "127.0.0.1";
        }

        return new ServerLoadStats(ctrl.getAliasName(), ctrl.getCommonName(), ctrl.getPort(), 0,
                address, 0L, 1.0, false, BridgeGateController.isBGProxy,
                BridgeGateController.preferredPrimary, ctrl.getMaxMemoryUseAllowed(), ctrl.getMaxConcurrentTransactions());
    }

    @Override
    public Lock lock(String key) {
        return locks.computeIfAbsent(key, s -> new ReentrantLock());
    }

    @Override
    public <T> Future<T> runOnServer(Member member, Callable<T> callable) {
        // This depends on Member.localMember(): MockMember always returns true, and any other
        // member yields an already failed future.
        if(member.localMember()) return ConcurrentUtil.blocking(callable);
        else return Futures.immediateFailedFuture(new TargetNotMemberException("Running in standalone - this memeber does not exist"));    }

    @Override
    public <T> Future<T> runOnAny(Callable<T> callable) {
        return ConcurrentUtil.blocking(callable);
    }

    @Override
    public <T> Future<T> runOnAny(Callable<T> callable, boolean filterBGProxy) {
        // With one member there is nothing to filter, so filterBGProxy has no effect.
        return ConcurrentUtil.blocking(callable);
    }

    @Override
    public <T> Map<Member, Future<T>> runOnAll(Callable<T> callable) {

        // The callable is run once and its future is keyed by the only member.
        return ImmutableMap.of(local, ConcurrentUtil.blocking(callable));

    }


    @Override
    public <T> Map<Member, Future<T>> runOnAll(Callable<T> callable, boolean filterBGProxy) {

        return ImmutableMap.of(local, ConcurrentUtil.blocking(callable));

    }

    @Override
    public <T> Map<Member, Future<T>> runOnAllRemote(Callable<T> callable) {

        // There are no remote members, so the callable is never invoked.
        return ImmutableMap.of();
    }


    @Override
    public Member getSelf() {
        return local;
    }

    @Override
    public Collection<Member> members() {
        // Returns a fresh list each call, so callers may modify it.
        return Lists.newArrayList(local);
    }

    @Override
    public Collection<InetSocketAddress> addresses() {
        return Lists.newArrayList(local.getSocketAddress());
    }

    @Override
    public Optional<Member> getMember(ServerLoadStats server) {
        // Matches by the controller singleton's alias name rather than by address.
        return server.getName().equals(
                BridgeGateController.getInstance().getAliasName()) ?
                Optional.of(local) :
                Optional.absent();
    }

    @Override
    public ServerLoadStats getServerLoadStats(Member member) {
        // The member argument is not consulted; the local snapshot is always returned.
        return stats.get();
    }

    @Override
    public ServerLoadStats getServerLoadStats(InetSocketAddress addr) {
        // Only the IP is compared and the port is ignored; any other IP gets null.
        if(isLocalAddress(addr.getAddress())) return stats.get();
        else return null;
    }

    @Override
    public ServerLoadStats mapServerLoadStats(Function<ServerLoadStats, ServerLoadStats> f) {

        // AtomicReference.updateAndGet may apply f more than once if another update happens at the
        // same time, so f should have no side effects.
        return stats.updateAndGet(serverLoadStats -> f.apply(serverLoadStats));
    }

    /**
     * The local member's address is loopback, so the LAN address stored by generateBaseStats does
     * not count as local. An UnknownHostException from resolving it yields false.
     */
    private boolean isLocalAddress(InetAddress addr)  {

        try {
            return local.getAddress().getInetAddress().equals(addr);
        } catch (UnknownHostException e) {
            return false;
        }

    }

    @Override
    public Map<InetSocketAddress, ServerLoadStats> getServerLoadStats(Collection<InetSocketAddress> addr) {

        // Non-local addresses are dropped, and each local one maps to the same snapshot.
        // Collectors.toMap throws IllegalStateException if the input holds the same address twice,
        // although loopback entries that differ only in port are separate keys.
        return addr.stream().filter(a -> isLocalAddress(a.getAddress())).
                collect(Collectors.toMap(a -> a, a -> stats.get()));

    }

    @Override
    public Map<InetSocketAddress, ServerLoadStats> getServerLoadStats() {
        return ImmutableMap.of(local.getSocketAddress(), stats.get());
    }


    @Override
    public ServerLoadStats updateServerLoadStats(InetSocketAddress addr, Function<ServerLoadStats, ServerLoadStats> f) {
        if(isLocalAddress(addr.getAddress())) {
            // As in mapServerLoadStats, f may be reapplied under contention; a non-local address
            // returns null and leaves the stats unchanged.
            return stats.updateAndGet(s -> f.apply(s));
        } else {
            return null;
        }
    }

    @Override
    public void publish(String topicName, BridgeGateEvent event) {
        // The Message records the topic, the event, the epoch seconds and the local member as
        // publisher. A plain EventBus delivers on the posting thread, and a topic with no
        // subscribers just produces a DeadEvent.
        topics.computeIfAbsent(topicName, EventBus::new)
                .post(new Message(topicName, event, Instant.now().getEpochSecond(), local));
    }

    @Override
    public void subscribe(String topicName, MessageListener<BridgeGateEvent> messageListener) {
        // Each call registers a new wrapper, so subscribing the same listener twice delivers each
        // message to it twice.
        topics.computeIfAbsent(topicName, EventBus::new)
                .register(new InternalMessageListener(messageListener));
    }

    @Override
    public <T> BlockingQueue<T> getQueue(String queueName, Class<T> clazz) {
        // clazz only fixes T; the same queue is returned for a name whatever class is passed.
        return queues.computeIfAbsent(queueName, s -> new LinkedBlockingQueue<>());
    }

    @Override
    public <K, V> MultiMap<K, V> getMultimap(String mapName) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public <K, V> IMap<K, V> getMap(String mapName) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void sendEvent(ClusterEvent event) {
        // Same path as the internal subscriber set up in the constructor, so the event handlers
        // run on the calling thread.
        topics.computeIfAbsent("__INTERNAL_CUSTOM_EVENTS", EventBus::new)
                .post(new Message("__INTERNAL_CUSTOM_EVENTS", event, Instant.now().getEpochSecond(), local));

    }

    @Override
    public void addShutdownHandler(Runnable shutdownHandler) {
        shutdownHandlers.add(shutdownHandler);
    }

    @Override
    public void clearShutdownHandlers() {
        shutdownHandlers.clear();
    }

    @Override
    public void addDisconnectHandler(Runnable disconnectHandler) {
        disconnectHandlers.add(disconnectHandler);
    }

    @Override
    public void removeListener(String id) {

    }

    @Override
    public String addListener(ClusterListener<Member> listener) {
        return UUID.randomUUID().toString();
    }

    @Override
    public void leave() {
        // Handlers are not removed afterwards, so calling leave() again runs them again.
        disconnectHandlers.forEach(Runnable::run);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    @Override
    public boolean isMaster() {
        // The only member is always the master.
        return true;
    }

    private static class InternalMessageListener {
        final MessageListener delegate;

        private InternalMessageListener(MessageListener delegate) {
            this.delegate = delegate;
        }

        @Subscribe
        public void handleMessage(Message e) {
            delegate.onMessage(e);
        }
    }

    @Override
    public void restoreServerStats(ServerLoadStats origStats) {
        // Replaces the snapshot outright, discarding any updates made since origStats was taken.
        stats.getAndSet(origStats);
    }

}
