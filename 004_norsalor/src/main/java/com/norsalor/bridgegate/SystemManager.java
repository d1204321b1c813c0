/*
 * Acts as the static entry point from a server to its Hazelcast cluster: it connects lazily,
 * caches each member's load statistics, and hands out system, file, scheduler and workflow proxies
 * bound to a chosen member. Nearly every method goes through getCluster, which connects under
 * clusterLock; a registered shutdown handler clears the shared cluster fields so that the next
 * call reconnects. A member is chosen by pairing cached load stats with real-time stats gathered
 * from every member, ranking them by the load-balance policy, and falling back to the local
 * member. The class also keeps process-wide counters, publishes cancel and stop events, waits on
 * cluster events with latches, and sends small Serializable callables to members to read or update
 * the shared FTP and AS2 statistics maps.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.cluster.ClusterManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.cluster.EventHandler;
import com.norsalor.bridgegate.cluster.proxy.FileProxy;
import com.norsalor.bridgegate.cluster.proxy.SchedulerProxy;
import com.norsalor.bridgegate.cluster.proxy.SystemProxy;
import com.norsalor.bridgegate.cluster.proxy.WorkflowProxy;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy.LoadBalanceData;
import com.norsalor.bridgegate.clustering.GetRealTimeStats;
import com.norsalor.bridgegate.clustering.RealTimeStats;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.data.Either;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.bridgegate.events.ActvTxnStopAllWorkflowProcessingActionEvent;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.ClusterEvent;
import com.norsalor.bridgegate.events.WorkflowCancelEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.bridgegate.exceptions.BridgeGateClusterException;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;

public class SystemManager {
	
	// Thread safe
    private static AtomicLong threadCount = new AtomicLong(0);
    
    /**
     * Process-wide totals that the counter methods below update; atomics let many worker threads
     * add to them without a lock.
     */
    private static AtomicLong transactionCount = new AtomicLong(0);
    private static AtomicLong inboundDataSize = new AtomicLong(0);
    private static AtomicLong outboundDataSize = new AtomicLong(0);
    /**
     * Volatile so that readers on other threads see the latest timestamp; it moves forward through
     * setLastTime and setLastTimeCalled.
     */
    private static volatile long lastTimeCalled = 0;

    private static AtomicLong statsSaveLastTransactionCount = new AtomicLong(0);

	/**
	 * Set on each successful join and cleared only by the shutdown handler, so hasJoinedCluster
	 * and refreshBridgeGate test it as "joined" rather than "connected".
	 */
	private static ClusterManager clusterManager = null;
    /**
     * Read each time joinCluster builds a new ClusterManager, so a change only affects later
     * connections and never the current one.
     */
    public static ClusterType clusterType = ClusterType.CLUSTER;

    /**
     * Serializes connecting and disconnecting; the volatile cluster field lets the fast path in
     * getCluster skip the lock once a live cluster exists.
     */
    private static Lock clusterLock = new ReentrantLock ();
    private static volatile Cluster cluster = null;

    private static Function<ServerLoadStats, Double> getServerWeight = ServerLoadStats::getServerWeight;

    /**
     * Looks up a member's load stats through the 30-second cache using its socket address; a
     * failed load is logged as a warning and turned into None rather than thrown.
     */
    private static Function<Member, Option<ServerLoadStats>> getServerLoadStats = new Function<Member, Option<ServerLoadStats>>() {
        @Override
        public Option<ServerLoadStats> apply(Member input) {
            try {
                return loadStatsCache.get(input.getSocketAddress());
            } catch (ExecutionException e) {
                Log.warn(SystemManager.class, "Could not retrieve server load stats for " + input);
                return None.of();
            }
        }

    };

    /**
     * True between a successful getCluster and the next leave or shutdown; leaveCluster uses
     * getAndSet on it so only one caller performs the teardown.
     */
    private static AtomicBoolean activeCluster = new AtomicBoolean(false);

    /**
     * Runs when the cluster reports shutdown: it marks the cluster inactive and nulls both cluster
     * fields under the lock, so the next getCluster goes down the reconnect path instead of
     * returning a dead instance.
     */
    private static final Runnable clusterShutdownHandler = () -> {
        try {
            activeCluster.getAndSet(false);
            SystemManager.clusterLock.lock ();
            cluster = null;
            clusterManager = null;
        } finally {
            SystemManager.clusterLock.unlock ();
        }
    };

    /**
     * Entries expire 30 seconds after they are written, which bounds how stale a member's load
     * stats can be; the loader asks the live cluster for the stats at that address and wraps them
     * in Option, and callers invalidate an entry whenever loading or using it fails.
     */
    protected static LoadingCache<InetSocketAddress, Option<ServerLoadStats>> loadStatsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30L, TimeUnit.SECONDS)
            .build(new CacheLoader<InetSocketAddress, Option<ServerLoadStats>>() {
                    public Option<ServerLoadStats> load(InetSocketAddress key) throws InterruptedException, ExecutionException {
                        return Option.of(SystemManager.getCluster().getServerLoadStats(key));
                    }
            });

    public static Predicate<ServerLoadStats> isActive = ServerLoadStats::isActive;

	/**
	 * Tests the load-stats half of a LoadBalanceData pair; getBestServer uses it to drop inactive
	 * servers after the real-time stats have been collected.
	 */
	public static Predicate<LoadBalanceData> isServerActive = new Predicate<LoadBalanceData>() {
		@Override
		public boolean apply(LoadBalanceData input) {
			assert input != null;
			return input.server.isActive();
		}
	};

    public static Predicate<ServerLoadStats> isScheduler = ServerLoadStats::isSchedulerRunning;
    public static Predicate<ServerLoadStats> isFailover  = ServerLoadStats::isFailOverServer;
    public static Predicate<ServerLoadStats> isBGProxy = ServerLoadStats::isBGProxyServer;
    /**
     * Matches the member Hazelcast reports as this process; getOtherServers negates it to exclude
     * the local node.
     */
    public static Predicate<Member> isLocal = ((Predicate<Member>) member -> member.localMember());


    /**
     * Any server that is not a failover server counts as a regular server here, active or not;
     * callers combine this with isActive.
     */
    public static Predicate<ServerLoadStats> isServer = Predicates.not(isFailover);

    /**
     * Pairs a member's cached load stats with its real-time stats and waits at most 500 ms for the
     * real-time future. The for loop over the Option runs once when stats are cached and not at
     * all when they are absent, so a member without stats yields None. Any load, interrupt or
     * timeout failure is logged, the member's cache entry is invalidated so the next call reloads
     * it, and the member is dropped by returning None.
     */
    static Function<Map.Entry<Member, Future<RealTimeStats>>, Option<LoadBalanceData>> toLoadBalanceData = entry -> {
		Option<LoadBalanceData> dataOpt = None.of();
		try {
			for (ServerLoadStats stats : loadStatsCache.get(entry.getKey().getSocketAddress())) {
				LoadBalanceData data = new LoadBalanceData(stats, entry.getValue().get(500, TimeUnit.MILLISECONDS));
				dataOpt = Some.of(data);
			}
		} catch (ExecutionException | InterruptedException | TimeoutException e) {
			Log.info(SystemManager.class, MessageFormat.format("Could not retrieve runtime data for {0} ({1})", entry.getKey(), e.getMessage()));
			loadStatsCache.invalidate(entry.getKey().getSocketAddress());
		}
		return dataOpt;
	};

    private static final Function<Member, InetSocketAddress> getSocketAddress = Member::getSocketAddress;

    /**
     * Compares each member's textual host address to ipAddress case-insensitively and returns the
     * first match. This method reads the cluster field directly and never connects, so it returns
     * null when no live cluster with members exists yet, as well as when no member matches.
     */
    public static Member getMemberByIp(String ipAddress) throws UnknownHostException {
        if (cluster != null && cluster.isRunning() && cluster.members() != null && !cluster.members().isEmpty()) {
            Collection<Member> members  = cluster.members();
            for (Member member : members) {
                if(member.getAddress().getInetSocketAddress().getAddress().getHostAddress().equalsIgnoreCase(ipAddress)){
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * The first check runs without the lock so the common case of a live cluster with members
     * costs no locking. It is repeated inside the lock because another thread may have connected
     * while this one waited.
     */
    public static Cluster getCluster() {
        if (cluster != null && cluster.isRunning() && cluster.members() != null && !cluster.members().isEmpty()) {
            Log.debug(SystemManager.class, () -> "Returning cached cluster.");
            return cluster;
        }
        return ConcurrentUtil.lock (clusterLock, () -> {
            Log.info(SystemManager.class, "Connecting to Hazelcast cluster as " + clusterType);
            if (cluster != null && cluster.isRunning() && cluster.members() != null && !cluster.members().isEmpty()) {
                return cluster;
            }
            // Each attempt tears down any previous connection through joinCluster, builds a new
            // manager, and registers the shutdown handler on the new cluster so that a later
            // shutdown resets these fields.
            Either<? extends Exception, Cluster> result = CallableUtil.retry (100, 10, () -> {
                clusterManager = joinCluster();
                cluster = clusterManager.getCluster();
                cluster.addShutdownHandler(clusterShutdownHandler);
                return cluster;
            });

            // When every attempt fails, the last exception is logged and rethrown wrapped in
            // BridgeGateClusterException, so callers of getCluster (and of almost every method
            // here) must expect that unchecked failure.
            if (result.isLeft ()) {
                Exception e = result.getLeft ();
                StringWriter s = new StringWriter ();
                s.write ("Could not connect to Hazelcast: " + e.getMessage () + "\n");
                Log.info (SystemManager.class, s.toString ());
                Log.debug(SystemManager.class, e);
                throw new BridgeGateClusterException (s.toString (), e);
            }
            // Set only after a successful join; leaveCluster relies on it to decide whether there
            // is anything to tear down.
            activeCluster.getAndSet(true);
            return result.getRight ();
        });
    }

    /**
     * Leaves first so that a reconnect never keeps two cluster connections open; the settings come
     * from the controller and the member type comes from clusterType.
     */
    private static ClusterManager joinCluster() {
        leaveCluster();
        return ClusterManager.factory(BridgeGateController.getInstance().getClusterSettings(), clusterType);
    }

    public static void leaveCluster() {
        // getAndSet makes the teardown run once even when several threads call it; with no active
        // cluster the method does nothing.
        if (activeCluster.getAndSet(false)) {
            ConcurrentUtil.lock(clusterLock, () -> {
                cluster = null;

                // Shutdown handlers are cleared before leave so that this deliberate leave does
                // not also trigger clusterShutdownHandler. clusterManager itself is kept, so
                // hasJoinedCluster still returns true after this method.
                for (ClusterManager mgr : Option.of(clusterManager)) {
                    for (Cluster cluster : Option.of(mgr.getCluster())) {
                        cluster.clearShutdownHandlers();
                        cluster.leave();
                    }
                }

                return null;
            });
        }
    }

    @Deprecated
    public static void refreshCluster () {
		// Does nothing until a join has created a manager; refreshBridgeGate below performs the
		// same call.
		if (clusterManager != null) {
			clusterManager.refreshBridgeGate();
		}
    }

	public static boolean hasJoinedCluster () {
		return clusterManager != null;
	}

	/**
	 * Scans every interface for a non-loopback IPv4 address and returns at once if it sits on an
	 * interface named eth0 or en0, compared case-insensitively. Otherwise it returns the first
	 * such address seen in enumeration order, for example a docker or VPN interface when neither
	 * name exists. With no usable address, or on any exception (which is printed), it returns the
	 * loopback string.
	 */
	public static String getLocalIPAddress() {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			InetAddress bestaddr = null;
			while (ifaces.hasMoreElements ()) {
				NetworkInterface iface = ifaces.nextElement ();
				Enumeration<InetAddress> addresses = iface.getInetAddresses ();
				while (addresses.hasMoreElements ()) {
					InetAddress addr = addresses.nextElement ();
					if (addr instanceof Inet4Address && ! addr.isLoopbackAddress()) {
						if (bestaddr == null) {
							bestaddr = addr;
						}
                        if ("eth0".equalsIgnoreCase(iface.getName())
                                || "en0".equalsIgnoreCase(iface.getName())) {
                            return addr.getHostAddress();
                        }
					}
				}
			}
            //   second attempt to look for valid interface
			if (bestaddr != null) {
                return bestaddr.getHostAddress ();
			}
            return "127.0.0.1";
		} catch (Exception e) {
			e.printStackTrace();
		}
        return "127.0.0.1";
	}

	public static String getLocalHostName() {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			InetAddress bestaddr = null;
			while (ifaces.hasMoreElements ()) {
				NetworkInterface iface = ifaces.nextElement ();
				Enumeration<InetAddress> addresses = iface.getInetAddresses ();
				while (addresses.hasMoreElements ()) {
					InetAddress addr = addresses.nextElement ();
					if (addr instanceof Inet4Address && ! addr.isLoopbackAddress()) {
						if (bestaddr == null) {
							bestaddr = addr;
						}
						if ("eth0".equalsIgnoreCase(iface.getName())
                                || "en0".equalsIgnoreCase(iface.getName())) {
							return addr.getHostName();
						}
					}
				}
			}
            //   second attempt to look for valid interface
			if (bestaddr != null) {
				return bestaddr.getHostName();
			}
			return "127.0.0.1";
		} catch (Exception e) {
			e.printStackTrace();
		}
        return "127.0.0.1";
	}

	/**
	 * Calling getCluster here means this connects to the cluster if needed, and it throws when
	 * that fails.
	 */
	public static InetAddress getLocalServer () {
	    return getCluster().getSelf().getSocketAddress().getAddress();
    }

    /**
     * Loads stats for every cluster address through the cache. The list is filled eagerly, so
     * every address has been loaded before the method returns. An address whose stats cannot be
     * loaded is logged, invalidated and left out, so the result may hold fewer entries than the
     * cluster has members.
     */
    protected static Iterable<ServerLoadStats> getClusterLoadStatsCached() {
        List<ServerLoadStats> stats = Lists.newArrayList();
        for (InetSocketAddress addr : getCluster().addresses()) {
            try {
                for (ServerLoadStats stat : loadStatsCache.get(addr)) {
                    stats.add(stat);
                }
            } catch (ExecutionException e) {
				Log.info(SystemManager.class, "Could not retrieve statistics for server " + addr);
				Log.debug(SystemManager.class, "Could not retrieve info for server " + addr, e);
				loadStatsCache.invalidate(addr);
            }
        }
        return stats;
    }

    /**
     * Bypasses the cache and asks the cluster for the current stats of all members, copying them
     * into a list.
     */
    protected static Iterable<ServerLoadStats> getClusterLoadStatsRealTime() {
        return FluentIterable
                .from(getCluster().getServerLoadStats().values())
                .toList();
    }

    /**
     * Invalidating first and then calling getServerLoadStats reloads every member at once. The
     * reload happens during the call even though the returned iterable is discarded, because
     * getClusterLoadStatsCached builds its list eagerly and only the filtering is lazy.
     */
    public static void refreshStatsCache() {
        loadStatsCache.invalidateAll();
        getServerLoadStats();
    }

	/**
	 * Keeps only active non-failover servers from the cached stats; the filter is applied lazily
	 * each time the result is iterated.
	 */
	public static Iterable<ServerLoadStats> getServerLoadStats() {
		return FluentIterable
                .from(getClusterLoadStatsCached())
                .filter(Predicates.and(isServer, isActive));
	}

    /**
     * Same filter as getServerLoadStats, but over stats fetched directly from the cluster instead
     * of the cache.
     */
    public static Iterable<ServerLoadStats> getServerLoadStatsRealTime () {
        return FluentIterable
                .from(getClusterLoadStatsRealTime())
                .filter(Predicates.and(isServer, isActive));
    }

    @Deprecated
	public static Option<ServerLoadStats> getServerFromAddress(Collection<ServerLoadStats> stats, final InetAddress address) {
		return Option.from(FluentIterable.from(stats)
                .firstMatch(input -> {
                    try {
                        assert input != null;
                        return InetAddress.getByName(input.getIpAddress()).equals(address);
                    } catch (UnknownHostException e) {
                        return false;
                    }
                }));
	}

    public static Option<ISystem> getSystem(ServerLoadStats server) {
        // Finds the cluster member for these stats; when none matches, null is passed to the
        // Member overload.
        return SystemManager.getSystem(getCluster().getMember(server).orNull());
    }


    @Deprecated
    public static Option<ISystem> getSystemEJB(ServerLoadStats server) {
        return getSystem(server);
    }

    public static Option<ISystem> getSystem(Member member) {
        // Wraps the member in a SystemProxy; a null member gives whatever Option.of yields for
        // null.
        return Option.of(member).map(SystemProxy::new);
    }


    public static Option<IFile>  getFileEJB(ServerLoadStats server) {
        // The ServerLoadStats overloads of the proxy getters all map stats to a member first and
        // pass null on when the cluster has no such member.
        return getFileEJB(getCluster().getMember(server).orNull());
    }

    public static Option<IFile> getFileEJB(Member member) { return Option.of(member).map(FileProxy::new); }

    public static Option<IScheduler> getSchedulerEJB(ServerLoadStats server) {
		return getSchedulerEJB(getCluster().getMember(server).orNull());
	}

	public static Option<IScheduler> getSchedulerEJB(Member member) {
		return Option.of(member).map(SchedulerProxy::new);
	}

	public static Option<IBridgeGateWorkFlow> getWorkflowEJB(ServerLoadStats server) {
		return getWorkflowEJB(getCluster().getMember(server).orNull());
	}

	public static Option<IBridgeGateWorkFlow> getWorkflowEJB (Member member) {
        // The cast selects the WorkflowProxy constructor that takes a Member, so the mapped
        // function yields the IBridgeGateWorkFlow interface type.
        return Option.of (member).map ((Function<Member, IBridgeGateWorkFlow>) WorkflowProxy::new);
    }

	public static void sendWorkflowCancelEvent(String transactionId, String user) {
		WorkflowCancelEvent cancel = new WorkflowCancelEvent(transactionId, user);
		// Publishes on the shared system topic and returns without waiting for any member to act
		// on the cancel.
		BridgeGateRemoteEventPublisher.getInstance().publishEvent(cancel, "topic/bridgegate/system");
	}

	/**
	 * Same as the single-id form but carries a set of transaction ids in one event.
	 */
	public static void sendWorkflowCancelEvent(HashSet<String> transactionIdSet, String user) {
		WorkflowCancelEvent cancel = new WorkflowCancelEvent(transactionIdSet, user);
		BridgeGateRemoteEventPublisher.getInstance().publishEvent(cancel, "topic/bridgegate/system");
	}

	/**
	 * Filters only on isActive, so failover servers that are active are included, unlike
	 * getServerLoadStatsRealTime.
	 */
	public static Iterable<ServerLoadStats> getActiveServerClusterStatsRealTime() {
		return FluentIterable.from(getCluster().getServerLoadStats().values())
				.filter( isActive );
	}

    /**
     * Get all servers
     *
     * @return list of ServerLoadStats
     */
    public static List<ServerLoadStats> getServerClusterStats() {
        return FluentIterable
                .from( getCluster().getServerLoadStats().values() )
                .toList();
    }

    /**
     * Get all nonbg servers
     *
     * @return list of ServerLoadStats
     */
    public static List<ServerLoadStats> getNonBGProxyServerClusterStats() {
        // Drops servers whose stats say they are BG proxy servers; the stats come live from the
        // cluster, not from the cache.
        return FluentIterable
                .from( getCluster().getServerLoadStats().values() )
                .filter(Predicates.not(isBGProxy))
                .toList();
    }

	public static void sendActvTxnStopAllWorkflowProcessingEvent(String transactionId, String user, String workflow) {
		ActvTxnStopAllWorkflowProcessingActionEvent stop = new ActvTxnStopAllWorkflowProcessingActionEvent(transactionId, user, workflow);
		BridgeGateRemoteEventPublisher.getInstance().publishEvent(stop, "topic/bridgegate/system");
	}

	public static void sendActvTxnStopAllWorkflowProcessingEvent(HashSet<String> transactionIdSet, String user, HashSet<String> workflowSet) {
		ActvTxnStopAllWorkflowProcessingActionEvent stop = new ActvTxnStopAllWorkflowProcessingActionEvent(transactionIdSet, user, workflowSet);
		BridgeGateRemoteEventPublisher.getInstance().publishEvent(stop, "topic/bridgegate/system");
	}

	/**
	 * Uses the least loaded member that passes the exceed check; if no proxy can be built, the
	 * local member is used. The fallback proxy is constructed on every call because Java evaluates
	 * the getOrElse argument first.
	 */
	public static IBridgeGateWorkFlow getBridgeGateWorkFlow() throws Exception {
	    return
	            getWorkflowEJB(getBestServer(true)).getOrElse(new WorkflowProxy(getCluster().getSelf()));
	}

	public static IBridgeGateWorkFlow getBridgeGateWorkFlow(String alias) throws NoSuchElementException {
		// Builds a proxy from an alias without consulting the cluster's member list.
		return new WorkflowProxy(alias);
	}

	public static IBridgeGateWorkFlow getLocalWorkflow() throws Exception {
	    return new WorkflowProxy(getCluster().getSelf());
	}
	
	/**
	 *
	 * @param stats the server that you wish to access
	 * @return The worFlow to perform actions with
	 * @throws Exception
	 */
	public static IBridgeGateWorkFlow getBridgeGateWorkFlow(ServerLoadStats stats) throws Exception {
		// Returns null when the stats match no cluster member.
		return getWorkflowEJB(stats).orNull ();
	}
	
	public static IFile getFileEJB() throws Exception {
	    // Same selection as getBridgeGateWorkFlow(), returning a file proxy for the chosen member
	    // or for the local member.
	    return getFileEJB(getBestServer(true)).getOrElse(new FileProxy(getCluster().getSelf()));
	}

	/**
	 * Converts the cluster's member lookup for this address into an Option and maps it to a file
	 * proxy. On any exception it logs at debug level and returns null, so callers must handle null
	 * as well as an empty Option.
	 */
	public static Option<IFile> getFileEJB (InetSocketAddress address) {
	    try {
            return Option.from(getCluster().getMember(address))
                    .flatMap(SystemManager::getFileEJB);
        } catch (Exception e1) {
            Log.debug(SystemManager.class,String.format("Unknown host [%s]: %s", address, e1.toString()));
        }
        return null;
    }



	public static IScheduler getSchedulerEJB() throws Exception {
		// Picks the first active server running the scheduler, in the map's iteration order; when
		// there is none, it uses the local member's stats, and when those stats match no member it
		// uses the local member itself.
		Map<InetSocketAddress, ServerLoadStats> servers = Maps.filterValues(getCluster().getServerLoadStats(), Predicates.and(isActive, isScheduler));

		ServerLoadStats server = FluentIterable
                .from(servers.values())
                .firstMatch(Predicates.alwaysTrue())
                .or(getCluster().getServerLoadStats(getCluster().getSelf()));

		return new SchedulerProxy(getCluster().getMember(server).or(getCluster().getSelf()));
	}

    public static ISystem getDataArchiverSystemEJB() throws Exception {
        // Makes the same scheduler-server choice as getSchedulerEJB but returns a system proxy for
        // that member.
        Map<InetSocketAddress, ServerLoadStats> servers = Maps.filterValues(getCluster().getServerLoadStats(), Predicates.and(isActive, isScheduler));

        ServerLoadStats server = FluentIterable
                .from(servers.values())
                .firstMatch(Predicates.alwaysTrue())
                .or(getCluster().getServerLoadStats(getCluster().getSelf()));

        return new SystemProxy(getCluster().getMember(server).or(getCluster().getSelf()));
    }

    public static ISystem getSystem() {
        // Passes false so the exceed predicate in getBestServer lets every active server through;
        // the result is null only when no proxy can be made for the chosen member.
        return getSystem(getBestServer(false)).orNull ();
    }

    public static ISystem getSystem(String ipAddress) throws UnknownHostException {
        // Resolves the text first, so an unresolvable host throws UnknownHostException. The search
        // covers all servers, active or not, and returns null when none matches.
        final InetAddress addr = InetAddress.getByName(ipAddress);
        return getServerFromAddress(getServerClusterStats(), addr).flatMap(SystemManager::getSystem).orNull();
    }

	public static Iterable<ServerLoadStats> activeRemoteServers() {
		// Active servers from activeServers, minus the one BridgeGateLoadBalancePolicy.localServer
		// identifies.
		return FluentIterable.from( activeServers() )
				.filter( Predicates.not( BridgeGateLoadBalancePolicy.localServer ) );
	}

	/**
	 * 
	 * @param cname
	 * @return the local workflow if cname names the primary, any or all active servers;
	 *         null if cname is empty or matches no active server
	 * @throws Exception
	 */
	public static IBridgeGateWorkFlow getServerByCommonName(String cname) throws Exception {
		// Empty and null names are rejected before any cluster call is made.
		if (cname == null || cname.length() == 0) {
			return null;
		}
		
		// The special labels are matched case-insensitively and all resolve to this process's own
		// workflow without consulting other members.
		if ("LBL_RUN_ON_PRIMARY".equalsIgnoreCase(cname)) {
		    return getLocalWorkflow();
		}

		if ("LBL_RUN_ON_ANY_SERVER".equalsIgnoreCase(cname) ||
		        "LBL_RUN_ON_ALL_ACTIVE_SERVER".equalsIgnoreCase(cname)) {
		    return getLocalWorkflow();
		}

		// Plain names must equal an active server's common name exactly, including case; the first
		// match wins.
		for (ServerLoadStats curServ: activeServers()) {
			if (cname.equals(curServ.getCommonName())) {
				return getWorkflowEJB(curServ).orNull ();
			}
		}
		return null;
	}

	public static Iterable<ServerLoadStats> activeServers() {
		// The stats come live from the cluster and are filtered by
		// BridgeGateLoadBalancePolicy.active, not by the isActive predicate used elsewhere in this
		// class.
		return FluentIterable.from( getServerClusterStats() )
				.filter( BridgeGateLoadBalancePolicy.active );
	}

    /**
     * Selects the given servers whose name equals serverName, builds each one's address from its
     * IP and cluster port, and asks the cluster for the current stats at those addresses. Null
     * entries are skipped before their name is read.
     */
    public static Collection<ServerLoadStats> getServerStats (Iterable<ServerLoadStats> activeServers, final String serverName) {
        return getCluster().getServerLoadStats(FluentIterable
                .from(activeServers)
                .filter(stats -> stats != null)
                .filter(stats -> stats.getName().equals(serverName))
                .transform(stats -> new InetSocketAddress(stats.getIpAddress(), stats.getClusterPort()))
                .filter(Predicates.notNull())
                .toList())
                .values();
    }

	/**
	 * Asks every member for real-time stats, pairs them with cached load stats, and drops members
	 * with no data or inactive servers. With checkExceedMax true, only pairs that pass
	 * BridgeGateLoadBalancePolicy.exceedsMax remain; with false, that test passes everything. Of
	 * the pairs left, the one CollectionUtil.minOption picks under loadBalancePolicy is mapped
	 * back to its member, and the local member is returned when nothing qualifies or the lookup
	 * fails.
	 */
	public static Member getBestServer(boolean checkExceedMax) {
		Map<Member, Future<RealTimeStats>> realTimeStats = getCluster().runOnAll(new GetRealTimeStats(), true);

		Predicate<LoadBalanceData> exceedPredicate =
				checkExceedMax ? BridgeGateLoadBalancePolicy.exceedsMax : Predicates.alwaysTrue();

		FluentIterable<LoadBalanceData> clusterData = FluentIterable
				.from(realTimeStats.entrySet())
				.transform(toLoadBalanceData)
				.filter(Functions.isSome())
				.transform(Option.fget())
				.filter(Predicates.and(exceedPredicate, isServerActive));

		Option<Member> newMember = CollectionUtil
				.minOption (clusterData, BridgeGateLoadBalancePolicy.loadBalancePolicy)
				.flatMap(best -> Option.from(getCluster().getMember(best.server)));

		// The supplier form looks up the local member only when no better member was found.
		Member result = newMember.getOrElse(() -> getCluster().getSelf());

        return result;
	}

	
	public static void refreshBridgeGate() {
	    // No-op before the first join; after a leave, the retained manager still receives the
	    // call.
	    if (clusterManager != null) {
	        clusterManager.refreshBridgeGate();
	    }
	}
	
	/**
	 * No really, it's a linear search!
	 * 
	 * @param accountName
	 *            The account to search for
	 * @return the account if found, null otherwise
	 */
	public static AccountCache getAccountCache(String accountName) {
		// Asks each server's system proxy for its local cache of the account. The break leaves
		// only the inner loop over the single optional member, so the outer loop keeps going and
		// the last server with a non-null cache decides the result.
		AccountCache cache = null;
		for (ServerLoadStats stats : getServerClusterStats()) {
		    for (Member m : Option.from(getCluster().getMember(stats))) {
                AccountCache tmpCache = new SystemProxy(m).getLocalAccountCache(accountName);

                if (tmpCache != null) {
                    cache = tmpCache;
                    break;
                }
            }
		}
		
		return cache;
	}
	
	
	/**
	 * Measures from now to the local server's license expiry, so the Duration is negative once the
	 * license has expired.
	 */
	public static Duration untilExpires() {
		DateTime expire = new DateTime(getLocalServerStats().getLicenseExpireDate());
		return new Duration(new DateTime(), expire);
	}

    /**
     * The number of remaining days always comes from the local server through untilExpires, while
     * the date text comes from the stats argument. toStandardDays truncates, so 30 days and 23
     * hours counts as 30. Only values from 0 to cutoff inclusive pass: with cutoff 90, 30
     * remaining days is kept and 120 or -1 are dropped.
     */
    public static Option<String> getLicenseExpirationWarning (ServerLoadStats stats, int cutoff) {
        return Some .of (untilExpires ().toStandardDays ())
            .map((Function<Days, Integer>) Days::getDays)
            .filter(Functions.gte(0))
            .filter(Functions.lte (cutoff))
            .map(remaining -> {
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                String expireDate = "";
                if (stats.getLicenseExpireDate() != null) {
                    expireDate = df.format(stats.getLicenseExpireDate());
                }
                String message = null;

                // The message is built only when the expiry date is known and is not the
                // far-future date 9999/12/31; otherwise the mapping returns null.
                if (expireDate != "" && !"9999/12/31".equals(expireDate)) {
                    message = MessageFormat.format(LocalizedText.getLocalizedString("WARN_LICENSE_EXPIRE"), remaining);
                }
                return message;
            });
	}

	public static List<String> getSystemWarnings () {
		List<String> warnings = new ArrayList<> ();
		// Warns about a license expiring within 90 days; the list is empty when the Option is
		// empty.
		for (String expiration : getLicenseExpirationWarning (getLocalServerStats (), 90)) {
			warnings.add (expiration);
		}
		return warnings;
	}
    
    public static List<User> getAllFTPUsers () {
		try {
			// Runs the query on any one member and blocks until it answers; any cluster, interrupt
			// or execution failure is logged and returns null rather than an empty list.
			Future<List<User>> users = getCluster ().runOnAny (new GetAllFTPUsers (), true);
			return users.get ();
		} catch (BridgeGateClusterException | InterruptedException | ExecutionException e) {
			Log.info (SystemManager.class, "getAllFTPUsers() : Could not communicate with the cluster");
			Log.debug (SystemManager.class, e);
			return null;
		}
    }

    /**
     * Each action is logged locally before the history is sent to a member for persisting. The
     * returned future carries the persister's result, and null is returned when the submit fails.
     */
    public static Future<String> logCloudFileHistory(CloudFileHistory ci, String userName) {
        try {
            for (CloudHistoryItem it : ci.getCloudHistoryList()) {
                Log.info (SystemManager.class, "logCloudFileHistory() : Logging " + it.getAction());
            }
            return getCluster ().runOnAny (new LogCloudFileHistory(ci, userName), true);
        } catch (Exception e) {
            Log.info (SystemManager.class, "logCloudFileHistory() : Could not communicate with the cluster");
            Log.debug (SystemManager.class, e);
            return null;
        }
    }

    /**
     * Sends GetActiveThreads to every member, including this one, and returns one future per
     * member.
     */
    private static Map<Member, Future<ActiveThreads>> getClusterThreads () {
        return getCluster ().runOnServers (getCluster ().members (), new SystemManager.GetActiveThreads ());
    }

    /**
     * The futures are awaited one after another with a one-second limit each, so a slow cluster
     * can take up to about one second per member. Members that time out or fail are logged and
     * left out, and each entry's key is the member's current stats from the cluster.
     */
    public static Map<ServerLoadStats, ActiveThreads> getClusterActiveThreads () {
        Map<ServerLoadStats, ActiveThreads> map = new HashMap<> ();
        for (Map.Entry<Member, Future<ActiveThreads>> entry : getClusterThreads ().entrySet ()) {
            try {
                ActiveThreads threads = entry.getValue ().get (1, TimeUnit.SECONDS);
                ServerLoadStats key = getCluster ().getServerLoadStats (entry.getKey ());
                map.put (key, threads);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                Log.warn (SystemManager.class, " getClusterActiveThreads() No response from " + entry.getKey ().toString ());
                Log.debug (SystemManager.class, e);
            }
        }
        return map;
    }
    private static Map<Member, Future<ActiveThreads>> getClusterThreadsWebOnly () {
        return getCluster ().runOnServers (getCluster ().members (), new SystemManager.GetActiveThreadsWebOnly ());
    }

    private static Map<Member, Future<List<Map<String, Object>>>> getHistoricalStats () {
        return getCluster ().runOnServers (getCluster ().members (), new SystemManager.GetHistoricalStats ());
    }

    private static Map<Member, Future<ActiveThreads>> getHistoricalClusterThreadsWebOnly () {
        return getCluster ().runOnServers (getCluster ().members (), new SystemManager.GetHistoricalActiveThreadsWebOnly ());
    }


    /**
     * Same collection as getClusterActiveThreads, but every member reports its web-only thread
     * view.
     */
    public static Map<ServerLoadStats, ActiveThreads> getClusterActiveThreadsWebOnly () {
		Map<ServerLoadStats, ActiveThreads> map = new HashMap<> ();
		for (Map.Entry<Member, Future<ActiveThreads>> entry : getClusterThreadsWebOnly ().entrySet ()) {
			try {
				ActiveThreads threads = entry.getValue ().get (1, TimeUnit.SECONDS);
				ServerLoadStats key = getCluster ().getServerLoadStats (entry.getKey ());
				map.put (key, threads);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				Log.warn (SystemManager.class, " getClusterActiveThreadsWebOnly() No response from " + entry.getKey ().toString ());
				Log.debug (SystemManager.class, e);
			}
		}
		return map;
	}
    /**
     * Same one-second-per-member collection, returning each member's list of historical stat rows
     * keyed by its current load stats.
     */
    public static Map<ServerLoadStats, List<Map<String, Object>>> getHistoricalActiveThreadsStats() {
        Map<ServerLoadStats, List<Map<String, Object>>> map = new HashMap<>();
        for (Map.Entry<Member, Future<List<Map<String, Object>>>> entry : getHistoricalStats().entrySet()) {
            try {
                List<Map<String, Object>> historicalStats = entry.getValue().get(1, TimeUnit.SECONDS);
                ServerLoadStats key = getCluster().getServerLoadStats(entry.getKey());
                map.put(key, historicalStats);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                Log.warn(SystemManager.class, " getHistoricalActiveThreadsStats() No response from " + entry.getKey().toString());
                Log.debug(SystemManager.class, e);
            }
        }
        return map;
    }
    /**
     * Same collection again, using each member's historical web-only thread view.
     */
    public static Map<ServerLoadStats, ActiveThreads> getHistoricalClusterActiveThreadsWebOnly() {
        Map<ServerLoadStats, ActiveThreads> map = new HashMap<>();
        for (Map.Entry<Member, Future<ActiveThreads>> entry : getHistoricalClusterThreadsWebOnly().entrySet()) {
            try {
                ActiveThreads threads = entry.getValue().get(1, TimeUnit.SECONDS);
                ServerLoadStats key = getCluster().getServerLoadStats(entry.getKey());
                map.put(key, threads);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                Log.warn(SystemManager.class, " getHistoricalClusterActiveThreadsWebOnly() No response from " + entry.getKey().toString());
                Log.debug(SystemManager.class, e);
            }
        }
        return map;
    }

	/**
	 * Submits the callable to every member except the local one and returns without waiting;
	 * callers read the futures themselves.
	 */
	public static <T extends Serializable> Map<Member, Future<T>> executeOnOthers(Callable<T> callable) {
		return getCluster().runOnServers(getOtherServers(), callable);
	}

	private static Collection<Member> getOtherServers () {
	    return FluentIterable.from (getCluster ().members ())
                .filter (Predicates.not (isLocal))
                .toList ();
    }


    /**
     * Starting a thread also records the current time as the last activity time; ending one does
     * not.
     */
    public static long addThreadCount()       { setLastTime();  return threadCount.incrementAndGet(); }
    public static long deleteThreadCount()    { return threadCount.decrementAndGet(); }
    public static long addInboundTotalSize(long bytesRead)    { return inboundDataSize.addAndGet(bytesRead); }
    public static long addOutboundTotalSize(long bytesRead)    { return outboundDataSize.addAndGet(bytesRead); }

	public static void setServerStatusActive (boolean flag) {
		Callable<ServerLoadStats> setActive = () -> {
            // Updates this member's own entry in the cluster's load-stats store through a
            // function; a missing entry is passed through as null rather than created.
            return getCluster().updateServerLoadStats(getCluster().getSelf().getSocketAddress(), new Function<ServerLoadStats, ServerLoadStats>() {
                @Override
                public ServerLoadStats apply(ServerLoadStats input) {
                    if (input != null) {
                        input.setActive(flag);
                    }
                    return input;
                }
            });
        };

        // The update is retried on failure, and a final failure is only logged, never thrown, so
        // callers cannot tell whether the flag was stored.
        Either<? extends Exception, ServerLoadStats> result =
                CallableUtil.retry (3, setActive);

        if (result.isLeft()) {
			Log.warn(SystemManager.class, result.getLeft().getMessage());
			Log.debug(SystemManager.class, result.getLeft().getMessage(), result.getLeft());
        }
	}

	public static void setLastTime()         {
		lastTimeCalled = System.currentTimeMillis();
	}
    
    public static AtomicLong getThreadCount() {
        return threadCount;
    }
    
    /**
     * Replaces the counter object itself; code that kept the old AtomicLong from getThreadCount
     * keeps updating that old instance.
     */
    public static void setThreadCount(AtomicLong threadCount) {
        SystemManager.threadCount = threadCount;
    }

    public static AtomicLong getStatsSaveLastTransactionCount() {
        return statsSaveLastTransactionCount;
    }

    public static void setStatsSaveLastTransactionCount(final long _statsSaveLastTransactionCount) {
        SystemManager.statsSaveLastTransactionCount.set(_statsSaveLastTransactionCount);
    }

    public static long getLastTimeCalled() {
        return lastTimeCalled;
    }

    public static void setLastTimeCalled(long lastTimeCalled) {
        // Only moves the timestamp forward: with a stored value of 1000, passing 900 is ignored
        // and passing 1200 replaces it.
        if (lastTimeCalled > SystemManager.lastTimeCalled) {
            SystemManager.lastTimeCalled = lastTimeCalled;
        }
    }

    public static long getTransactionCount() {
        return transactionCount.longValue();
    }

    public static void addTransactionCount() {
        SystemManager.transactionCount.addAndGet(1);
    }

    public static long getInboundDataSize() {
        return inboundDataSize.longValue();
    }

    public static long getOutboundDataSize() {
        return outboundDataSize.longValue();
    }

	/**
	 * Tries the cache first; when loading fails the exception is ignored and the stats are fetched
	 * directly from the cluster, so a cache failure never reaches the caller.
	 */
	public static ServerLoadStats getLocalServerStats () {
		Option<ServerLoadStats> optStats = None.of();
		try {
			optStats = loadStatsCache.get(getCluster().getSelf().getSocketAddress());
		} catch (ExecutionException e) {
			// fall back to a direct lookup below
		}
		if (optStats.isNone()) {
		    Cluster cluster = getCluster();
            return cluster.getServerLoadStats(cluster.getSelf());
        }
        return optStats.get();
	}

	/**
	 * Regular servers, and a null server, always count as processing. A failover server processes
	 * only when no active non-failover server exists: with two primaries of which one is active, a
	 * failover returns false; with both inactive it returns true.
	 */
	public static boolean isProcessingData(ServerLoadStats server) {
		boolean processing;
		if (server != null && server.isFailOverServer()) {
			List<ServerLoadStats> members = getServerClusterStats();

			List<ServerLoadStats> activePrimaries =
                    FluentIterable.from(members)
                            .filter(Predicates.and(Predicates.not(isFailover), isActive))
                            .toList();

			processing = activePrimaries.isEmpty();
		}  else {
			processing = true;
		}
		return processing;
	}

    public static boolean isProcessingRealTimeData(ServerLoadStats server) {
        // Also requires the scheduler to be running on that server.
        return isProcessingData(server) && server.isSchedulerRunning();
    }

    public static boolean isMaster() {
        return getCluster().isMaster();
    }

    /**
     * Use this to ensure that an event happens before continuing. Default time is 20 minutes
     *
     * Use this sparingly. Should be used when an API demands it. If you can, you should instead be using some
     * sort of callback mechanism to start the next stage of processing.
     * @param clazz
     * @param filter
     * @return
     */
    public static <E extends ClusterEvent> boolean waitForEvent (Class<E> clazz, java.util.function.Predicate<E> filter) {
        // Uses a single filter, so exactly one matching event is enough to return true.
        return waitForEvents(clazz, 20, TimeUnit.MINUTES, filter);
    }

    /**
     * Use this to wait just five seconds for an event
     * @param clazz
     * @return
     */
    public static <E extends ClusterEvent> boolean waitForEvent (Class<E> clazz) {
        // Accepts any event of the class within five seconds.
        return waitForEvents(clazz, 5, TimeUnit.SECONDS, e -> true);
    }

    /**
     * Use this to wait for a specified number of seconds for an event
     * @param clazz
     * @param timeout
     * @return
     */
    public static <E extends ClusterEvent> boolean waitForEvent (Class<E> clazz, int timeout) {
        return waitForEvents(clazz, timeout, TimeUnit.SECONDS, e -> true);
    }

    /**
     * Use this to wait for various other timeouts. It is based on an implicit CountDownLatch, so that
     * events only count down a latch once.
     * @param clazz
     * @param timeout
     * @param unit
     * @param filters
     * @return
     */
    @SafeVarargs
    public static <E extends ClusterEvent> boolean waitForEvents (Class<E> clazz, int timeout, TimeUnit unit, java.util.function.Predicate<E>... filters) {
        // Each filter must be matched by a distinct event. The latch starts at the number of
        // filters, and an event removes only the first remaining filter it satisfies before
        // counting down once. For example, with filters A and B and one event matching both, one
        // filter stays in the set and a second matching event is still needed. With no filters the
        // latch starts at zero and the wait returns true at once.
        final Set<java.util.function.Predicate<E>> remaining = Sets.newConcurrentHashSet();
        for (java.util.function.Predicate<E> p : filters) {
            remaining.add (p);
        }

        final CountDownLatch latch = new CountDownLatch(filters.length);

        // The handler runs on cluster event threads, which is why the remaining set is a
        // concurrent set. Events of other classes are ignored after the safe cast.
        EventHandler handler = new EventHandler() {
            @Override
            public void handle(ClusterEvent event) {
				Log.info(this.getClass(), "Received event " + event + " server=" + getLocalHostName() + "/" + getLocalIPAddress());
                GeneralUtil.safeCast(event, clazz)
                        .forEach(e -> remaining.stream()
                        .filter(pred -> pred.test(e))
                        .findFirst()
                        .ifPresent(found -> {
                            remaining.remove(found);
                            latch.countDown();
                        }));
            }
        };
        getCluster().addEventHandler(clazz, handler);

        try {
            // True only when every filter was matched before the timeout; an interrupt is logged
            // and gives false.
            return latch.await(timeout, unit) && remaining.isEmpty();
        } catch (InterruptedException e) {
            Log.warn(SystemManager.class, "Interrupted while waiting for event", e);
            return false;
        } finally {
            // The handler is removed on every exit path so that finished waits do not leave
            // listeners registered on the cluster.
            getCluster().removeEventHandler(clazz, handler);
        }
    }

	/**
	 * Publishes an event, but before that begins waiting
	 * for a specified cluster event. This is useful when you need to receive an event before it actually
	 * happens
	 * @param clazz
	 * @param timeout
	 * @param unit
	 * @param event
	 * @param topicName
	 * @param filters
	 * @param <E>
	 * @return
	 */
	@SafeVarargs
    public static <E extends ClusterEvent> boolean waitForEvents (Class<E> clazz, int timeout, TimeUnit unit,
														   BridgeGateEvent event, final String topicName, java.util.function.Predicate<E>... filters) {
        final Set<java.util.function.Predicate<E>> remaining = Sets.newConcurrentHashSet();
        for (java.util.function.Predicate<E> p : filters) {
            remaining.add (p);
        }

        final CountDownLatch latch = new CountDownLatch(filters.length);

        EventHandler handler = new EventHandler() {
            @Override
            public void handle(ClusterEvent event) {
				Log.info(this.getClass(), "Received event " + event + " server=" + getLocalHostName() + "/" + getLocalIPAddress());
                GeneralUtil.safeCast(event, clazz)
                        .forEach(e -> remaining.stream()
                        .filter(pred -> pred.test(e))
                        .findFirst()
                        .ifPresent(found -> {
                            remaining.remove(found);
                            latch.countDown();
                        }));
            }
        };
        // The handler is registered before the event is published so that a reply arriving
        // immediately after publishing cannot be missed.
        getCluster().addEventHandler(clazz, handler);

		// Publishing happens outside the try block, so an exception from the publisher propagates
		// after the handler has been registered.
		BridgeGateRemoteEventPublisher.getInstance().publishEvent(event, topicName);

        try {
            return latch.await(timeout, unit) && remaining.isEmpty();
        } catch (InterruptedException e) {
            Log.warn(SystemManager.class, "Interrupted while waiting for event", e);
            return false;
        } finally {
            getCluster().removeEventHandler(clazz, handler);
        }
    }

    /**
     * Returns a future for a snapshot of the shared FTP stats map read on any member; null when
     * the task cannot be submitted.
     */
    public static Future<Map<String, FtpStats>> getFtpStats() {
		try {
			return getCluster ().runOnAny (new GetFtpStats (), true);
		} catch (Exception e) {
			Log.info (SystemManager.class, "getFtpStats() : Could not get Ftp Stats");
			Log.debug (SystemManager.class, e);
			return null;
		}

	}

	/**
	 * Sends the update from a new named thread, so the caller never waits on the cluster. Failures
	 * inside the thread and failures to start it are only logged.
	 */
	public static void updateFtpStats (final FtpStats ftpStats) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getCluster ().runOnAny (new UpdateFtpStats (ftpStats), true);
					}catch (Exception e) {
						Log.info (SystemManager.class, "updateFtpStats() : Could not update Ftp Stats");
						Log.debug (SystemManager.class, e);
					}
				}
			}, "UpdateFtpStats-thread").start();;


		} catch (Exception e) {
			Log.info (SystemManager.class, "updateFtpStats() : Could not communicate with the cluster");
			Log.debug (SystemManager.class, e);
		}
	}

	private static Long ipToLong(String ipAddress)
	{
		String[] ipAddressInArray = ipAddress.split("\\.");

		long result = 0;
		for (int i = 0; i < ipAddressInArray.length; i++) {

			int power = 3 - i;
			int ip = Integer.parseInt(ipAddressInArray[i]);
			// Math.pow returns a double, so the product is a double that the compound assignment
			// narrows back to long.
			result += ip * Math.pow(256, power);

		}

		return result;
	}

	/**
	 * Reverses ipToLong by taking the low eight bits four times and prepending each one, so
	 * 16909060 becomes 1.2.3.4. Bits above the lowest 32 are ignored.
	 */
	private static String longToIp(Long ip)
	{
		StringBuilder result = new StringBuilder(15);

		for (int i = 0; i < 4; i++) {
			result.insert(0,Long.toString(ip & 0xff));
			if (i < 3) {
				result.insert(0,'.');
			}

			ip = ip >> 8;
		}

		return result.toString();
	}

	/**
	 * Returns a future for a snapshot of the shared AS2 stats map read on any member; null when
	 * the task cannot be submitted.
	 */
	public static Future<Map<String, com.norsalor.bridgegate.clustering.as2.AS2Stats>> getAS2Stats () {
		try {
			return getCluster ().runOnAny (new GetAS2Stats (), true);
		} catch (Exception e) {
			Log.info (SystemManager.class, "getAs2Stats() : Could not get AS2 Stats");
			Log.debug (SystemManager.class, e);
			return null;
		}

	}

	/**
	 * Like updateFtpStats, the update runs on its own thread, and any failure is only logged.
	 */
	public static void updateAS2Stats (final com.norsalor.bridgegate.clustering.as2.AS2Stats as2Stats) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getCluster ().runOnAny (new updateAS2Stats (as2Stats), true);
					}catch (Exception e) {
						Log.info (SystemManager.class, "updateAs2Stats() : Could not update AS2 Stats");
						Log.debug (SystemManager.class, e);
					}
				}
			}, "UpdateAs2Stats-thread").start();;


		} catch (Exception e) {
			Log.info (SystemManager.class, "updateAs2Stats() : Could not communicate with the cluster");
			Log.debug (SystemManager.class, e);
		}
	}

	/**
	 * Runs on a cluster member: it persists the per-message AS2 stats, then stores the
	 * server-level stats in the shared AS2_MGMT_STATS map under the IP address key. Every failure
	 * is logged and swallowed, and call always returns the text "true".
	 */
	public static final class updateAS2Stats implements Callable<String>, Serializable {
		private static final long serialVersionUID = 1L;
		private com.norsalor.bridgegate.clustering.as2.AS2Stats as2Stats;

		public updateAS2Stats(com.norsalor.bridgegate.clustering.as2.AS2Stats _as2Stats) {
			as2Stats = _as2Stats;
		}

		@Override
		public String call() throws Exception {
			try {
				if( as2Stats != null ) {

					// Add AS2MessageStats map to as2 server history table
					try {
						Map<String, AS2MessageStats> as2StatsMap = as2Stats.getAS2MessageStats();
						// Records are written only when there is at least one message entry; a
						// persisting failure is logged at debug level and does not stop the map
						// update below.
						if(as2StatsMap != null && !as2StatsMap.isEmpty()) {
							BridgegatePersister.getInstance().saveAS2ServerStatRecords(as2Stats);
						}
					} catch (Exception e) {
						Log.debug(SystemManager.class, e);
					}

					String key = as2Stats.getIpAddressKey();
					if (key != null) {
						IMap<String, com.norsalor.bridgegate.clustering.as2.AS2Stats> as2MgmtStatsMap = getCluster().getMap("AS2_MGMT_STATS");
						if (as2MgmtStatsMap != null) {
							try {
								// Message stats are cleared before storing, so the entry in the
								// shared map holds only the server-level figures.
								as2Stats.clearAS2MessageStats();// Clear message map
								// Locking the key keeps the read and the conditional put below
								// atomic against other updates for the same server.
								as2MgmtStatsMap.lock(key);
								AS2Stats existing = as2MgmtStatsMap.get(key);

								// An existing entry is replaced when either side has no unique id
								// or the ids differ ignoring case; an entry with the same id is
								// kept.
								if (existing == null) {
									as2MgmtStatsMap.put(key, as2Stats);
								} else if (as2Stats.getUniqueUID() == null || existing.getUniqueUID() == null
										|| !existing.getUniqueUID().equalsIgnoreCase(as2Stats.getUniqueUID())) {
									as2MgmtStatsMap.put(key, as2Stats);
								}

							} catch (Exception e) {
								Log.debug(SystemManager.class, e);
							} finally {
								as2MgmtStatsMap.unlock(key);
							}
						}
					}
				}
			} catch(Exception e) {
				Log.info(SystemManager.class, "UpdateAs2Stats() : Could not Update AS2 Stats: " + e.getMessage());
				Log.debug(SystemManager.class, e);
			}

			return Boolean.TRUE.toString ();
		}
	}

	/**
	 * Runs on a cluster member and returns a copy of every entry in the shared AS2 map, built with
	 * each value's copy method.
	 */
	private static final class GetAS2Stats implements Callable<Map<String, com.norsalor.bridgegate.clustering.as2.AS2Stats>>, Serializable {
		private static final long serialVersionUID = 1L;

		public GetAS2Stats() {

		}

		@Override
		public Map<String, com.norsalor.bridgegate.clustering.as2.AS2Stats> call() throws Exception {
			try {
				Map<String, com.norsalor.bridgegate.clustering.as2.AS2Stats> as2StatsMap = new HashMap<String, com.norsalor.bridgegate.clustering.as2.AS2Stats> ();
				try {

					IMap<String, com.norsalor.bridgegate.clustering.as2.AS2Stats> as2MgmtStatsMap = getCluster().getMap("AS2_MGMT_STATS");
					try {
						// A fixed lock key means concurrent snapshots wait for each other; the
						// lock does not cover keys that updateAS2Stats locks per server.
						as2MgmtStatsMap.lock("GetAS2Stats");
						for (Map.Entry<String, com.norsalor.bridgegate.clustering.as2.AS2Stats> entry : as2MgmtStatsMap.entrySet()) {
							try {
								// An entry that fails to copy is skipped, so the snapshot may hold
								// fewer servers than the map.
								as2StatsMap.put(entry.getKey(), entry.getValue().copy());
							} catch (Exception e) {
								Log.debug(SystemManager.class, e);
							}
						}
					} finally {
						as2MgmtStatsMap.unlock("GetAS2Stats");
					}

				} catch (Exception e) {
					Log.info (SystemManager.class, "getAs2Stats() : Could not communicate with the cluster");
					Log.debug (SystemManager.class, e);
				}
				return as2StatsMap;
			} catch (Exception e) {
				Log.error(getClass(), "Unable to access As2 Stats", e);
				e.printStackTrace();
				return null;
			}
		}

	}

    /**
     * Runs on a cluster member and overwrites the shared FTP entry for the server's key, holding
     * that key's lock during the put. It always returns the text "true".
     */
    private static final class UpdateFtpStats implements Callable<String>, Serializable {
		private static final long serialVersionUID = 1L;
		private FtpStats ftpStats;

		public UpdateFtpStats(FtpStats _ftpStats) {
        	ftpStats = _ftpStats;
        }

		@Override
        public String call() throws Exception {
            try {
            	String key = ftpStats.getIpAddressKey();
                IMap<String, FtpStats> ftpMgmtStatsMap = getCluster().getMap("FTP_MGMT_STATS");
				try {
					ftpMgmtStatsMap.lock(key);
					ftpMgmtStatsMap.put(key, ftpStats);
				} catch (Exception e) {
					Log.debug(SystemManager.class, e);
				} finally {
					ftpMgmtStatsMap.unlock(key);
				}
            } catch(Exception e) {
                Log.info(SystemManager.class, "UpdateFtpStats() : Could not Update Ftp Stats");
				Log.debug(SystemManager.class, e);
			}

            return Boolean.TRUE.toString ();
        }
    }

	/**
	 * Copies every entry of the shared FTP map, locking each key while that entry's value is
	 * copied; entries that fail are skipped.
	 */
	private static final class GetFtpStats implements Callable<Map<String, FtpStats>>, Serializable {
		private static final long serialVersionUID = 1L;

        public GetFtpStats() {

		}

		@Override
        public Map<String, FtpStats> call() throws Exception {
			try {
				Map<String, FtpStats> ftpStatsMap = new HashMap<String, FtpStats> ();
				try {

					IMap<String, FtpStats> ftpMgmtStatsMap = getCluster().getMap("FTP_MGMT_STATS");
					for (Map.Entry<String, FtpStats> entry : ftpMgmtStatsMap.entrySet()) {
						String key = entry.getKey();
						try {
							ftpMgmtStatsMap.lock(key);
							ftpStatsMap.put(entry.getKey(), entry.getValue().copy());
						} catch (Exception e) {
							Log.debug(SystemManager.class, e);
						} finally {
							ftpMgmtStatsMap.unlock(key);
						}
					}

				} catch (Exception e) {
					Log.info (SystemManager.class, "getFtpStats() : Could not communicate with the cluster");
					Log.debug (SystemManager.class, e);
				}
				return ftpStatsMap;
			} catch (Exception e) {
				Log.error(getClass(), "Unable to access FTP Stats", e);
				e.printStackTrace();
				return null;
			}
		}

    }

	/**
	 * Each of the following four callables runs on the member that receives it and returns that
	 * member's own thread data, which is why they are Serializable.
	 */
	public static class GetHistoricalActiveThreadsWebOnly implements Callable<ActiveThreads>, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public ActiveThreads call() throws Exception {
			BridgeGateController.getInstance();
			return BridgeGateController.getActiveThreads ().historicalWebOnlyInfo();
		}
	}

	/**
	 * Returns the receiving member's historical stat rows, one map per row.
	 */
	public static class GetHistoricalStats implements Callable<List<Map<String, Object>>>, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public List<Map<String, Object>> call() throws Exception {
			BridgeGateController.getInstance();
			return BridgeGateController.getActiveThreads ().getHistoricalStats();
		}
	}

	public static class GetActiveThreadsWebOnly implements Callable<ActiveThreads>, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public ActiveThreads call() throws Exception {
			BridgeGateController.getInstance();
			return BridgeGateController.getActiveThreads ().webOnlyInfo();
		}
	}

    /**
     * Returns the receiving member's full thread view as produced by cloneForWeb.
     */
    public static class GetActiveThreads implements Callable<ActiveThreads>, Serializable {
       private static final long serialVersionUID = 1L;
       @Override
       public ActiveThreads call() throws Exception {
          BridgeGateController.getInstance();
          return BridgeGateController.getActiveThreads().cloneForWeb();
       }
    }

	/**
	 * Carries the history and user name to the executing member, which writes them through the
	 * cloud persister; any failure is logged and gives null.
	 */
	private static final class LogCloudFileHistory implements Callable<String>, Serializable {
		private static final long serialVersionUID = 1L;
		private CloudFileHistory hist;
        private String userName;

		public LogCloudFileHistory(CloudFileHistory cfh, String userName) {
			hist = cfh;
            this.userName = userName;
		}

		@Override
		public String call() throws Exception {
			try {
			    return CloudPersister.getInstance().logFileActivity(hist, userName);
			} catch (Exception e) {
				Log.error(getClass(), "Unable to access Cloud Persister", e);
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Runs on a member with database access and keeps only users that have FTP permission from the
	 * admin persister's user list.
	 */
	private static final class GetAllFTPUsers implements Callable<List<User>>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public List<User> call() throws Exception {
			return
			        AdminPersister.getInstance().getUserList("userName").stream()
                            .filter(User::isFTPPermission)
                            .collect(Collectors.toList());
		}

	}
}
