/*
 * Runs the server's clustering on a Hazelcast instance: it builds or loads the Hazelcast
 * configuration, starts the instance and keeps two shared maps, "stats" (per-server load
 * statistics) and "members" (the Hazelcast member behind each address), both keyed by a server's
 * IP and cluster port. The public constructor starts the instance and then calls init, which
 * subscribes to the "bridgegate-events" topic, writes this server's own statistics and registers
 * lifecycle and membership listeners. Writes to the stats map go through the "initiate" lock taken
 * from the instance, so registration, member removal and statistics updates from different servers
 * take turns. Other methods hand out executors, topics, queues, maps and locks from the same
 * instance.
 */
package com.norsalor.bridgegate.cluster.hazelcast;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.hazelcast.config.Config;
import com.hazelcast.config.ConfigLoader;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.MessageListener;
import com.hazelcast.core.MultiMap;
import com.hazelcast.core.PartitionService;
import com.hazelcast.query.Predicate;
import com.hazelcast.transaction.TransactionContext;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cluster.AbstractCluster;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.cluster.ClusterListener;
import com.norsalor.bridgegate.cluster.standalone.StandaloneCluster;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.ClusterEvent;
import com.norsalor.bridgegate.exceptions.BridgeGateClusterException;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.settings.ClusterSettings;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class HazelcastCluster extends AbstractCluster implements Cluster {

  /**
   * The one Hazelcast instance behind every operation of this class; the protected constructors
   * take it as given and never call init themselves.
   */
  protected final HazelcastInstance instance;

  /**
   * Hooks run when the instance reaches SHUTDOWN; a copy-on-write list lets handlers be added
   * while the listener is iterating over them.
   */
  private final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();

  /**
   * Hooks run on the CLIENT_DISCONNECTED lifecycle state, held the same way as the shutdown hooks.
   */
  private final List<Runnable> disconnectHooks = new CopyOnWriteArrayList<>();

  private boolean master = false;

  protected HazelcastCluster(final HazelcastInstance instance) {
    this.instance = instance;
  }

  protected HazelcastCluster(final Config config) {
    this(loadInstance(config));
  }

  /**
   * Order matters here: the config is built, the instance is created from it, and only then does
   * init register topics, statistics and listeners against that running instance.
   */
  public HazelcastCluster(ClusterSettings settings) {
    this(getClusterConfig(settings));
    init();
  }

  /**
   * Looks up a running instance with the configured name and shuts it down first, so the new
   * instance can take that name.
   */
  private static HazelcastInstance loadInstance(final Config config) {
    
    final HazelcastInstance existing = Hazelcast.getHazelcastInstanceByName(config.getInstanceName());
    if (existing != null) {
        existing.getLifecycleService().shutdown();
    }

    return Hazelcast.newHazelcastInstance(config);
  }

  /**
   * Subscribes to events before writing this server's statistics, then adds the listeners;
   * subclasses using a protected constructor must call this themselves.
   */
  protected void init() {
    initializeTopic();
    initializeServerStats();

    this.instance.getLifecycleService().addLifecycleListener(new LifecycleListener() {

      @Override
      public void stateChanged(final LifecycleEvent event) {
	Log.debug(this.getClass(), "Received Hazelcast lifecycle change event: " + event);
	// Each hook runs inside its own try block, so one failing hook is logged and the remaining
	// hooks still run.
	if (event.getState() == LifecycleEvent.LifecycleState.SHUTDOWN) {
	  for (final Runnable handler : HazelcastCluster.this.shutdownHooks) {
	    try {
	      handler.run();
	    } catch (Exception e) {
	      Log.info(this.getClass(), "Error running Hazelcast shutdown hook: " + e.getMessage());
	      Log.debug(this.getClass(), e);
	    }
	  }
	} else if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_DISCONNECTED) {
	  for (final Runnable handler : HazelcastCluster.this.disconnectHooks) {
	    try {
	      handler.run();
	    } catch (Exception e) {
	      Log.info(this.getClass(), "Error running Hazelcast disconnect hook: " + e.getMessage());
	      Log.debug(this.getClass(), e);
	    }
	  }
	}
      }
    });

    this.instance.getCluster().addMembershipListener(new MembershipListener() {
      @Override
      public void memberAdded(final MembershipEvent membershipEvent) {
	Log.info(this.getClass(), "New member joined the cluster: " + membershipEvent.getMember());
	HazelcastCluster.this.master = false;
      }

      @Override
      public void memberRemoved(final MembershipEvent membershipEvent) {
	// Only the member for which isOldest holds updates the departed member's statistics, so a
	// single member writes the change rather than every survivor.
	if (isOldest()) {
	  Log.info(this.getClass(), "Member left the cluster: " + membershipEvent.getMember());
	  removeServer(membershipEvent.getMember());
	}
      }

      @Override
      public void memberAttributeChanged(final MemberAttributeEvent memberAttributeEvent) {

      }
    });
  }

  /**
   * Hazelcast lists members oldest first, so this checks whether the local member heads that list;
   * it throws when the instance is not running rather than returning false.
   */
  protected boolean isOldest() {
    if (this.instance.getLifecycleService().isRunning()) {
      return this.instance.getCluster().getMembers().iterator().next().localMember();
    }

    throw new BridgeGateClusterException("The cluster is not currently active.");
  }

  /**
   * Membership is decided by the current member set, so a member that has just been removed
   * reports false.
   */
  public boolean isActive(final Member m) {
    if (this.instance.getLifecycleService().isRunning()) {
      return this.instance.getCluster().getMembers().contains(m);
    }

    throw new BridgeGateClusterException("The cluster is not currently active.");
  }

  /**
   * Replaces any stale entries for this server and writes fresh base statistics. Both addresses
   * are computed before the lock is taken and used to find old entries left by an earlier run of
   * the same server.
   */
  protected void initializeServerStats() {
    final ServerLoadStats init = generateBaseStatistics();
    final InetSocketAddress addr = getSocketAddress(init);
    final InetSocketAddress webAddr = getWebSocketAddress(init);
    ConcurrentUtil.lock(this.instance.getLock("initiate"), new Function0<Void>() {

      @Override
      public Void apply() {
	final TransactionContext context = HazelcastCluster.this.instance.newTransactionContext();
	final Member self = HazelcastCluster.this.instance.getCluster().getLocalMember();
	try {
	  context.beginTransaction();
	  for (final Entry<InetSocketAddress, ServerLoadStats> mapEntry : getStatsMap().entrySet()) {
	    // clean up any servers that match this address since
	    // we're our own server
	    if (addr.equals(getSocketAddress(mapEntry.getValue())) ||
			webAddr.equals(getWebSocketAddress(mapEntry.getValue()))) {
	      getStatsMap().delete(mapEntry.getKey());
	      getMemberMap().delete(mapEntry.getKey());
	    }
	  }
	  // The key is the IP and cluster port, the same address the local member reports, so later
	  // lookups by member address find this entry.
	  getStatsMap().set(addr, init);
	  getMemberMap().set(addr, self);
	  context.commitTransaction();
	}
	catch (Exception e) {
	  Log.error(getClass(),e.getMessage());
	  // A failure is logged and rolled back, not rethrown, so construction continues without this
	  // server's entry.
	  context.rollbackTransaction();
	}
	return null;
      }

    });
  }

  InetSocketAddress getSocketAddress(ServerLoadStats stats) {
    final InetSocketAddress addr = new InetSocketAddress(stats.getIpAddress(), stats.getClusterPort());
    return addr;
  }

  InetSocketAddress getWebSocketAddress(ServerLoadStats stats) {
    final InetSocketAddress addr = new InetSocketAddress(stats.getIpAddress(), stats.getPort());
    return addr;
  }

  /**
   * Marks a departed member's statistics as inactive; besides the "initiate" lock, the single key
   * is locked in the stats map and unlocked in finally even when the update throws.
   */
  private void removeServer(final Member member) {
    ConcurrentUtil.lock(this.instance.getLock("initiate"), new Function0<Void>() {

      public Void apply() {
	final InetSocketAddress addr = member.getSocketAddress();
	getStatsMap().lock(addr);

	try {
	  final ServerLoadStats latest = getStatsMap().get(addr);
	  // Called after the member has left, so isActive normally yields false here.
	  latest.setActive(isActive(member));

	  getStatsMap().set(addr, latest);
	} finally {
	  getStatsMap().unlock(addr);
	}
	return null;
      }

    });
  }

  /**
   * Every member subscribes to this topic, so an event published by sendEvent reaches each
   * member's ClusterEventListener, this one included.
   */
  protected void initializeTopic() {
    final ITopic<ClusterEvent> eventTopic = this.instance.getTopic("bridgegate-events");
    eventTopic.addMessageListener(new AbstractCluster.ClusterEventListener());
  }

  /**
   * With a config file name set, the file is loaded, the settings override its values and the
   * instance is named after the controller's alias; with none, the whole config is generated from
   * the settings.
   */
  public static Config getClusterConfig(final ClusterSettings settings) {

    final Config config = settings.getConfigFileName().some(fileName-> {

	      final Config fromFile = overrideClusterConfig(loadClusterConfig(fileName), settings);
	      fromFile.setInstanceName(BridgeGateController.getInstance().getAliasName());
	      return fromFile;
    } ).none( ()-> {
      return generateClusterConfig(settings);
    });

    return config;
  }

  /**
   * The generated config uses two backups for maps by default, lets the "members" map read from
   * backups, and sizes the "exec" executor pool used by runOnServer and runOnAny from the thread
   * setting.
   */
  private static Config generateClusterConfig(ClusterSettings settings) {

      final Config config = new Config();
      final String hostname = BridgeGateController.getInstance().getAliasName();

      config.setInstanceName(hostname);
      config.getMapConfig("default").setBackupCount(2);
      config.getMapConfig("members").setReadBackupData(true);
      config.setGroupConfig(configureGroup(config.getGroupConfig(), settings));
      config.setNetworkConfig(configureNetwork(config.getNetworkConfig(), settings));
      config.setProperty("hazelcast.system.log.enabled","false");
      // The heartbeat timeout from the settings becomes Hazelcast's limit on how long a member may
      // go without a heartbeat before it is treated as gone.
      config.setProperty("hazelcast.max.no.heartbeat.seconds", Integer.toString(settings.getHeartbeatTimeout()));

      // Runs once for each value the setting yields; each one enables the management center and
      // sets its URL, so with several values the last URL set is the one kept.
      for (final String manCenter : settings.getManagementCenter()) {
	config.getManagementCenterConfig().setEnabled(true);
	config.getManagementCenterConfig().setUrl(manCenter);
      }	

      config.getExecutorConfig("exec").setPoolSize(settings.getMaxThreads());
    
      return config;
  }

  /**
   * Applies only the settings that are present on top of the loaded file: name, password,
   * management center, and bind addresses, which replace the file's interface list rather than
   * extending it.
   */
  private static Config overrideClusterConfig(Config config, ClusterSettings settings) {

      for (final String name : settings.getClusterName()) {
	config.getGroupConfig().setName(name);
      }
      for (final String pw : settings.getClusterPassword()) {
	config.getGroupConfig().setPassword(pw);
      }
      if (!settings.getBindAddresses().isEmpty()) {
	config.getNetworkConfig().getInterfaces().clear();
	for (final String bind : settings.getBindAddresses()) {
	  config.getNetworkConfig().getInterfaces().addInterface(bind);
	}
      }
      for (final String management : settings.getManagementCenter()) {	
	config.getManagementCenterConfig().setUrl(management);
	config.getManagementCenterConfig().setEnabled(true);
      }	
      return config;
  }

  protected static Config loadClusterConfig(final String fileName) {
    // Hazelcast checks the file against its schema with XXE protection, which the Xerces schema
    // factory on the engine's class path does not support: the JDK's own factory checks it.
    final String schemaFactory = "javax.xml.validation.SchemaFactory:" + javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI;
    // The property is set only when nobody else has set it, and the finally block clears it only
    // in that case, so a value set elsewhere is left untouched.
    final boolean setFactory = System.getProperty(schemaFactory) == null;
    if (setFactory) System.setProperty(schemaFactory, "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory");
    try {
      // If the loader yields no config, or reading the file fails, the standalone cluster's config
      // is used, so a missing file still starts a server, just without joining others.
      return Option.of(ConfigLoader.load(fileName)).getOrElse(new Function0<Config>(){
		      @Override
		      public Config apply() {
			return StandaloneCluster.getClusterConfig();
		      } });
    } catch (IOException e) {
      Log.error(HazelcastCluster.class, "Could not load cluster config file " + fileName + ". Starting standalone.");
      return StandaloneCluster.getClusterConfig();
    } finally {
      if (setFactory) System.clearProperty(schemaFactory);
    }
  }

  protected static GroupConfig configureGroup(final GroupConfig groupConfig, ClusterSettings settings) {
    // Falls back to the group name "default" when no cluster name is configured; the password is
    // set only when one is present.
    groupConfig.setName(settings.getClusterName().getOrElse("default"));
    for (final String pw : settings.getClusterPassword()) {
      groupConfig.setPassword(pw);
    }
    return groupConfig;
  }

  protected static NetworkConfig configureNetwork(final NetworkConfig network, ClusterSettings settings) {
    // Members find each other by multicast, waiting up to 10 seconds for an answer when joining.
    network.getJoin().getMulticastConfig().setEnabled(true);
    network.getJoin().getMulticastConfig().setMulticastTimeoutSeconds(10);
    
    final Collection<String> addresses = settings.getBindAddresses();
    // Interface restriction is switched on only when bind addresses are given; otherwise Hazelcast
    // keeps its own interface choice.
    if (!addresses.isEmpty()) {
      network.getInterfaces().setEnabled(true);
      network.getInterfaces().clear();
      for (final String address : addresses) {
	network.getInterfaces().addInterface(address);
      }
    }

    return network;
  }

  @Override
  public <T> Future<T> runOnServer(final Member member, final Callable<T> callable) {
    if (this.instance.getLifecycleService().isRunning()) {
      final IExecutorService svc = this.instance.getExecutorService("exec");
      return svc.submitToMember(callable, member);
    }
    throw new BridgeGateClusterException("The cluster instance is not currently running");
  }

  @Override
  public <T> Future<T> runOnAny(final Callable<T> callable) {
    return runOnAny(callable,false);
  }

  @Override
  public <T> Future<T> runOnAny(final Callable<T> callable, final boolean filterBGProxy) {
    Future<T> f = null;
    StringBuilder msgs = new StringBuilder();
    try {
      if (this.instance != null && this.instance.getLifecycleService().isRunning()) {
	final IExecutorService svc = this.instance.getExecutorService("exec");
	if (svc != null) {
	  if (filterBGProxy) {
	    if (this.instance != null && this.instance.getCluster() != null &&
	        this.instance.getCluster().getMembers() != null && !this.instance.getCluster().getMembers().isEmpty()) {
	      Member member = null;
	      try {
	        // An error while reading statistics leaves member null, which is then reported as no
	        // suitable member.
	        member = this.instance.getCluster().getMembers().stream().filter(m -> (getServerLoadStats(m) != null && !getServerLoadStats(m).isBGProxyServer())).findFirst().orElse(null);
	      }
	      catch(Exception ex) {
		Log.error(this.getClass()," runOnAny() filterBGProxy=" + filterBGProxy + " error: " + ex.getMessage());
	      }
	      if (member != null) {
	        f = svc.submitToMember(callable, member);
	      }
	      else msgs.append("No Hazelcast member found that was not a BGProxy, unable to run callable.\r\n");
	    }
	    else msgs.append("No Hazelcast instance or member found, unable to run callable.\r\n");
	  }
	  else f = svc.submit(callable);
	}
	else msgs.append("No Hazelcast LifecycleService running, unable to run callable.\r\n");
      }
      else msgs.append("No Hazelcast instance found or LifecycleService running, unable to run callable.\r\n");
    }
    catch(Exception ex) {
      Log.error(this.getClass()," runOnAny() filterBGProxy=" + filterBGProxy + " error: " + ex.getMessage());
    }
    finally {
      // Reasons collected along the way are logged once as a warning, whatever the outcome.
      if (msgs.length() > 0) Log.warn(this.getClass()," runOnAny() filterBGProxy=" + filterBGProxy + " " + msgs.toString());
    }
    // Every failure path, including no non-proxy member, ends in the same exception with the same
    // "not currently running" message; callers cannot tell the causes apart from it.
    if (f != null) return f;
    else throw new BridgeGateClusterException("The cluster instance is not currently running");
  }

  @Override
  public <T> Map<Member, Future<T>> runOnAll(final Callable<T> callable) {
    return runOnAll(callable,false);
  }

  @Override
  public <T> Map<Member, Future<T>> runOnAll(final Callable<T> callable, final boolean filterBGProxy) {
    Map<Member, Future<T>> results = new HashMap<>();
    StringBuilder msgs = new StringBuilder();
    try {
      Set<Member> members = new HashSet<>();
      if (this.instance != null && this.instance.getCluster() != null &&
	   	        this.instance.getCluster().getMembers() != null && !this.instance.getCluster().getMembers().isEmpty()) {
	if (filterBGProxy) {
          try {
	    // Members without statistics are left out along with BG proxy servers.
	    members = this.instance.getCluster().getMembers().stream().filter(m -> (getServerLoadStats(m) != null && !getServerLoadStats(m).isBGProxyServer())).collect(Collectors.toSet());
          }
          catch(Exception ex) {
            Log.error(this.getClass()," runOnAll() filterBGProxy=" + filterBGProxy + " error: " + ex.getMessage());
	  }
          if (members == null || members.isEmpty()) msgs.append("No Hazelcast member found that was not a BGProxy, unable to run callable.\r\n");
	}
	else members = this.instance.getCluster().getMembers();
      }
      else msgs.append("No Hazelcast instance or member found, unable to run callable.\r\n");
      // Reached even when the filter found no member, with an empty member set.
      results = runOnServers(members,callable);
    }
    catch(Exception ex) {
      Log.error(this.getClass()," runOnAll() filterBGProxy=" + filterBGProxy + " error: " + ex.getMessage(),ex);
    }
    finally {
      if (msgs.length() > 0) Log.warn(this.getClass()," runOnAll() filterBGProxy=" + filterBGProxy + " " + msgs.toString());
    }
    
    return results;
  }

  @Override
  public <T> Map<Member, Future<T>> runOnAllRemote(final Callable<T> callable) {
    // Sends the task to every current member except this one; the member set is read once at call
    // time.
    return runOnServers(
	    this.instance.getCluster().getMembers().stream().filter(m -> !m.localMember()).collect(Collectors.toSet()),
	    callable);
  }

  @Override
  public String addListener(final ClusterListener<Member> listener) {
    final MembershipListener m = new MembershipListener() {

      @Override
      public void memberAdded(final MembershipEvent membershipEvent) {
	listener.onJoin(membershipEvent.getMember());
      }

      @Override
      public void memberRemoved(final MembershipEvent membershipEvent) {
	listener.onLeave(membershipEvent.getMember());
      }

      @Override
      public void memberAttributeChanged(final MemberAttributeEvent memberAttributeEvent) {

      }

    };
    return this.instance.getCluster().addMembershipListener(m);
  }

  @Override
  public void removeListener(final String id) {
    this.instance.getCluster().removeMembershipListener(id);
  }

  @Override
  public Collection<InetSocketAddress> addresses() {
    // Guava's transform gives a lazy view, so each read maps the current member set rather than a
    // snapshot.
    return Collections2.transform(this.instance.getCluster().getMembers(), new Function<Member, InetSocketAddress>() {
      @Override
      public InetSocketAddress apply(final Member m) {
	return m.getSocketAddress();
      }
    });
  }

  @Override
  public Collection<Member> members() {
    return this.instance.getCluster().getMembers();
  }

  @Override
  public Member getSelf() {
    return this.instance.getCluster().getLocalMember();
  }

  @Override
  public ServerLoadStats getServerLoadStats(Member member) {
    return getServerLoadStats(member.getSocketAddress());
  }

  @Override
  public ServerLoadStats getServerLoadStats(final InetSocketAddress addr) {
    final Map<InetSocketAddress, ServerLoadStats> statsMap = getStatsMap();
    final ServerLoadStats stats = statsMap.get(addr);
    final Member member = getMemberMap().get(addr);
    if (stats != null) {
      // A missing member-map entry gives a null member, which the current member set does not
      // contain, so such stats count as inactive too.
      if (!members().contains(member)) {
	
	Log.debug(getClass(),() -> "getServerLoadStats() Member not found in map. Setting ServerLoadStats to NOT active for " + addr, new Throwable("NOT real exception just getting stacktrace."));

	stats.setActive(false);
      
	ConcurrentUtil.tryLock(this.instance.getLock("initiate"), (long) 1000, BridgeGateController.tryLockDurationUnit, new Function0<ServerLoadStats>() {
	  @Override
	  public ServerLoadStats apply() {
	    final TransactionContext context = HazelcastCluster.this.instance.newTransactionContext();
	    try {
	      context.beginTransaction();
	      ((IMap<InetSocketAddress, ServerLoadStats>) statsMap).set(addr, stats);
	      context.commitTransaction();
	    } catch (Exception e) {
	      context.rollbackTransaction();
	      Log.error(getClass(), e);
	      throw new BridgeGateClusterException("Could not update statistics", e);
	    }

	    return stats;
	  }
	});
      }
    }
    try {
    	// After the lookup, every inactive entry in the whole map is pinged; errors there are only
    	// logged at debug level, so they never change the result.
    	getStatsMap().entrySet().stream().filter(map -> !map.getValue().isActive()).map(map -> map.getValue()).forEach(sls -> sls.pingServer());
    }
    catch(Exception e) {
      Log.debug(getClass(), e);
    }
    // Returns the local copy, which already carries active false when it was changed above, even
    // if writing it back did not happen.
    return stats;
  }

  @Override
  public Map<InetSocketAddress, ServerLoadStats> getServerLoadStats(final Collection<InetSocketAddress> addresses) {
    Map<InetSocketAddress, ServerLoadStats> returnMap = new HashMap<InetSocketAddress, ServerLoadStats>();
    IMap<InetSocketAddress, ServerLoadStats> stats = getStatsMap();
    if (stats != null) {
      for (InetSocketAddress addr : addresses) {
        ServerLoadStats memberStats = stats.get(addr);
        returnMap.put(addr, memberStats);
      }
    }
    return returnMap;
  }

  @Override
  public Map<InetSocketAddress, ServerLoadStats> getServerLoadStats() {
    // Returns the distributed map itself, not a copy, so writes through it reach the whole
    // cluster.
    return getStatsMap();
  }

  protected IMap<InetSocketAddress, ServerLoadStats> getStatsMap() {
    return this.instance.getMap("stats");
  }

  protected IMap<InetSocketAddress, Member> getMemberMap() {
    return this.instance.getMap("members");
  }

  @Override
  public ServerLoadStats mapServerLoadStats(final Function<ServerLoadStats, ServerLoadStats> f) throws BridgeGateClusterException {
    return ConcurrentUtil.tryLock(this.instance.getLock("initiate"), (long) 1000, BridgeGateController.tryLockDurationUnit, new Function0<ServerLoadStats>() {
	@Override
	public ServerLoadStats apply() {
    	  ServerLoadStats input = null;
    	  ServerLoadStats updated = null;
    	  final Member self = getSelf();
          try {
            final TransactionContext context = HazelcastCluster.this.instance.newTransactionContext();
    	    try {
    	      context.beginTransaction();
	      IMap<InetSocketAddress, ServerLoadStats> statsMap = getStatsMap();
    	      input = statsMap.get(self.getSocketAddress());
    	      if (input == null) input = generateBaseStatistics();
    	      updated = f.apply(input);
	      statsMap.set(self.getSocketAddress(), updated);
    	      context.commitTransaction();
              return updated;
    	    } catch (Exception e) {
    	      context.rollbackTransaction();
	      throw e;
    	    }
          } catch (IllegalStateException e) {
            Log.error(getClass(), e.getMessage(), e);
            HazelcastCluster.this.instance.getLifecycleService().shutdown();
	    throw new BridgeGateClusterException("Could not store system stats", e);
	  } catch (Exception e) {
            Log.error(getClass(), e);
	    throw new BridgeGateClusterException("Could not store system stats", e);
          }
       }
     }).orNull();
  }

  /**
   * The IP and cluster port come from the local member's own address, so getSocketAddress of the
   * result equals that address, the key every map lookup uses.
   */
  private ServerLoadStats generateBaseStatistics() {
    final InetSocketAddress local = getSelf().getSocketAddress();
    final BridgeGateController ctrl = BridgeGateController.getInstance();

    return new ServerLoadStats(this.instance.getName(), ctrl.getCommonName(), ctrl.getPort(),
			this.instance.getCluster().getLocalMember().getSocketAddress().getPort(),
			local.getAddress().getHostAddress(), 0, ctrl.getWeight(), 
			ctrl.isFailOver(), BridgeGateController.isBGProxy, BridgeGateController.preferredPrimary, ctrl.getMaxMemoryUseAllowed(),
			ctrl.getMaxConcurrentTransactions());
  }

  @Override
  public void leave() {
    Log.debug(getClass(), "Host " + this.instance + " is leaving the cluster");

    final PartitionService partitionService = this.instance.getPartitionService();
    // The instance shuts down only when the partition service reports the local member safe;
    // otherwise this call leaves the instance running.
    if (partitionService.isLocalMemberSafe()) {
      this.instance.shutdown();
    }

    Log.debug(getClass(), "Host " + this.instance + " left the cluster");
  }

  @Override
  public void sendEvent(final ClusterEvent workflowCancelEvent) {
    final ITopic<ClusterEvent> eventTopic = this.instance.getTopic("bridgegate-events");
    eventTopic.publish(workflowCancelEvent);
  }

  @Override
  public Optional<Member> getMember(final InetSocketAddress addr) {
    // Empty when the member map has no entry for the address.
    Optional<Member> member = Optional.fromNullable(getMemberMap().get(addr));
    
    return member;
  }

  @Override
  public Optional<Member> getMember(final ServerLoadStats server) {
    // The predicate matches on IP and cluster port, and the matching stats keys are then looked up
    // in the member map; the first member found is returned, or absent when none matches or none
    // has a member entry.
    final Predicate<Member, ServerLoadStats> query = new AddressPredicate(getSocketAddress(server));
    final Set<Entry<InetSocketAddress, ServerLoadStats>> activeMembers = getStatsMap().entrySet(query);

    return FluentIterable.from(activeMembers).transformAndConcat(new Function<Entry<InetSocketAddress, ServerLoadStats>, Iterable<Member>>(){

      @Override
      @Nullable
      public Iterable<Member> apply(@Nullable final Entry<InetSocketAddress, ServerLoadStats> input) {
	return Optional.fromNullable(getMemberMap().get(input.getKey())).asSet();
      }
    }).first();
  }

  @Override
  public void publish(final String topicName, final BridgeGateEvent event) {
    final ITopic<BridgeGateEvent> topic = this.instance.getTopic(topicName);
    topic.publish(event);
  }

  @Override
  public void subscribe(final String topicName, final MessageListener<BridgeGateEvent> event) {
    final ITopic<BridgeGateEvent> topic = this.instance.getTopic(topicName);
    topic.addMessageListener(event);
  }

  @Override
  public <T> BlockingQueue<T> getQueue(final String queueName, final Class<T> clazz) {
    final BlockingQueue<T> queue = this.instance.getQueue(queueName);
    return queue;
  }

  @Override
  public <K, V> IMap<K, V> getMap(final String mapName) {
    final IMap<K, V> im = this.instance.getMap(mapName);
    return im;
  }

  @Override
  public <K, V> MultiMap<K, V> getMultimap(final String mapName) {
    final MultiMap<K, V> mm = this.instance.getMultiMap(mapName);
    return mm;
  }

  @Override
  public ServerLoadStats updateServerLoadStats(final InetSocketAddress addr, final Function<ServerLoadStats, ServerLoadStats> f) throws BridgeGateClusterException {
    return ConcurrentUtil.tryLock(this.instance.getLock("initiate"), (long) 1000, BridgeGateController.tryLockDurationUnit, new Function0<ServerLoadStats>() {
      @Override
      public ServerLoadStats apply() {
	ServerLoadStats s = null;
	ServerLoadStats updated = null;
	final TransactionContext context = HazelcastCluster.this.instance.newTransactionContext();
	try {
	  context.beginTransaction();
	  s = getStatsMap().get(addr);
	  updated = f.apply(s);
	  getStatsMap().set(addr, updated);
	  context.commitTransaction();
    	return updated;
	} catch (Exception e) {
	  context.rollbackTransaction();
	  Log.error(getClass(), e);
	  throw new BridgeGateClusterException("Could not update statistics", e);
	}
      }
    }).orNull();
  }

  @Override
  public Lock lock(final String key) {
    return this.instance.getLock(key);
  }

  @Override
  public boolean isRunning() {
    return this.instance != null && this.instance.getLifecycleService().isRunning();
  }

  @Override
  public void addShutdownHandler(final Runnable shutdownHandler) {
    this.shutdownHooks.add(shutdownHandler);
  }

  @Override
  public void addDisconnectHandler(final Runnable disconnectHandler) {
    this.disconnectHooks.add(disconnectHandler);
  }

  @Override
  public void clearShutdownHandlers() {
    this.shutdownHooks.clear();
  }

  @Override
  public boolean isMaster() {
    boolean ismaster = false;
    try {
        // A member without statistics makes the lookup throw, which is caught below, so the result
        // is then false.
        ismaster = FluentIterable.from(members()).filter(member -> !getServerLoadStats(member).isBGProxyServer()).first().transform(new Function<Member, Boolean>(){
	      @Override
	      @Nullable
	   	  public Boolean apply(@Nullable final Member input) {
		    return input != null && input.localMember();
		  }
	 	}).or(false);
    }
    catch(Exception e) {
      Log.debug(getClass(), e);
    }
    return ismaster;
  }

  @Override
  public void restoreServerStats(final ServerLoadStats origStats) {
    final InetSocketAddress addr = getSocketAddress(origStats);
    final InetSocketAddress webAddr = getWebSocketAddress(origStats);
    ConcurrentUtil.lock(this.instance.getLock("initiate"), new Function0<Void>() {
	public Void apply() {
	  final TransactionContext context = HazelcastCluster.this.instance.newTransactionContext();
	  try {
	    Log.debug(getClass(),"restoreServerStats origStats: " + origStats);
	    context.beginTransaction();
	    InetSocketAddress matchedAddr = null;
	    for (final Entry<InetSocketAddress, ServerLoadStats> mapEntry : getStatsMap().entrySet()) {
	      // clean up any servers that match this address since
	      // we're our own server
	      if (addr.equals(getSocketAddress(mapEntry.getValue())) ||
						webAddr.equals(getWebSocketAddress(mapEntry.getValue()))) {
		getStatsMap().delete(mapEntry.getKey());
	      }
	    }
	    getStatsMap().set(addr, origStats);
	    context.commitTransaction();
	    Log.debug(getClass(),"restored ServerStats " + getStatsMap().get(addr));
	  }
	  catch (Exception e) {
	    Log.error(getClass(),e.getMessage());
	    context.rollbackTransaction();
	  }
	  return null;
	}
      });
  }

  /**
   * Matches stats entries whose IP string and cluster port equal the given address; only the entry
   * value is read, so the key type does not matter, and it is serializable for Hazelcast to
   * evaluate.
   */
  private static class AddressPredicate implements Predicate<Member, ServerLoadStats> {
    private static final long serialVersionUID = 2L;
    private final InetSocketAddress address;

    public AddressPredicate(final InetSocketAddress addr) {
      this.address = addr;
    }

    @Override
    public boolean apply(final Map.Entry<Member, ServerLoadStats> mapEntry) {
      final ServerLoadStats stats = mapEntry.getValue();
      return this.address.getAddress().getHostAddress().equals(stats.getIpAddress()) && this.address.getPort() == stats.getClusterPort();
    }
  }
}
