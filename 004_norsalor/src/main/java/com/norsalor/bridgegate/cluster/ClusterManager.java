package com.norsalor.bridgegate.cluster;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.events.RefreshBridgeGateEvent;
import com.norsalor.bridgegate.cluster.handlers.RefreshBridgeGateEventHandler;
import com.norsalor.bridgegate.cluster.hazelcast.HazelcastCluster;
import com.norsalor.bridgegate.cluster.standalone.StandaloneCluster;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.settings.ClusterSettings;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Outside entry point to the internal cluster.
 *
 * This is the only way the outside system can communicate with the cluster, to force our protocol and minimize errors.
 * We can have tight control over the set up and communications this way. The cluster dependent BG nodes have a set of
 * private semantics in place together with a candy wrapper of outside controlled interfaces.
 */
public class ClusterManager {

    Cluster cluster;

    /**
     * Handlers are registered at once, so a manager never exists without the refresh handler in
     * place.
     */
    public ClusterManager(Cluster cluster) {
        this.cluster = cluster;
        setupEventHandlers();
    }

    /**
     * Factory method to get a cluster manager.
     *
     * The cluster manager starts up the cluster backend of the given type, using the given settings provided.
     *
     * @param settings      the settings to use to start up the cluster connection
     * @param type          the type of cluster to create
     * @return              a functional reference to the cluster
     */
    public static ClusterManager factory(ClusterSettings settings, ClusterType type) {
        // validate the cluster settings, converting any errors to safe values.
        ClusterSettings validatedSettings = validatedSettings(settings);
        // Start up the cluster backend, using the provided cluster settings
        ClusterManager manager;
        switch (type) {
            case CLIENT:
                manager = new ClusterManager(new ClusterClient(validatedSettings));
                break;
            case CLUSTER:
                manager = new ClusterManager(new HazelcastCluster(validatedSettings));
                break;
            case STANDALONE:
                // The standalone backend ignores the settings altogether.
                manager = new ClusterManager(new StandaloneCluster());
                break;
            default: throw new IllegalArgumentException("Undefined cluster type " + type.toString());
        }

        return manager;
    }

    /**
     * Setup Cluster's internal communication semantics. Attaches Event handlers that deal with the possible
     * events sent over the cluster.
     */
    private void setupEventHandlers() {
        getCluster().addEventHandler(RefreshBridgeGateEvent.class, new RefreshBridgeGateEventHandler());
    }

    /**
     * Get reference to cluster.
     *
     * Refrain from going straight through the cluster for any available functionality. We want to keep the will of the
     * Cluster internal and protected from accidental breakage.
     * @return              a reference to the cluster
     */
    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Send cluster-wide refresh to all nodes in the cluster.
     */
    public void refreshBridgeGate() {
        getCluster().sendEvent(new RefreshBridgeGateEvent());
    }

    /**
     * Check the validity of the supplied cluster settings.
     *
     * Does a network interface check for the bind addresses given in the configuration. If any of the given interfaces
     * do not exist and trying to be bound to, we cannot start the cluster.
     *
     * If no correct interface is available, we expect to fix, or rather, circumvent the problem
     * by overriding the bind addresses with the localhost address. This allows the cluster on this node to be up and
     * running temporarily, untill another process can deal with the problem, by either refreshing the cluster settings or
     * shutting down the cluster.
     *
     * @param in            the configuration
     * @return              the adjusted configuration, to be used in the process of cluster startup
     */
    public static ClusterSettings validatedSettings(ClusterSettings in) {
        // Duplicate bind entries are removed before they are matched against the local interfaces.
        Collection<String> validatedInterfaces = validatedInterfaces(new HashSet<>(in.getBindAddresses()));
        List<String> bind;
        /*
            If no valid interfaces could be found, the cluster cannot be started.
         */
        if (validatedInterfaces.isEmpty()) {
            notifyOfBindErrors(in);
            ConcurrentUtil.schedule(in.getValidationInterval(), TimeUnit.MILLISECONDS, () -> {
                checkBindInterfaces(in);
            });
            bind = ImmutableList.of(InetAddress.getLoopbackAddress().getHostAddress());
        } else {
            // A successful validation clears any bind error warning left by an earlier run.
            setClusterBindErrorWarning(false);
            bind = ImmutableList.copyOf(validatedInterfaces);
        }

        // Only the bind list changes; every other setting is carried over as given.
        return new ClusterSettings(in.getClusterName(),in.getClusterPassword(),bind,in.isFailover(),in.getWeight(),
                in.getPingRate(),in.isUseSynchronization(),in.getMaxThreads(),in.getHeartbeatTimeout(),
                in.getConfigFileName(),in.getClientConfigFileName(),in.getManagementCenter(),in.getValidationInterval());
    }

    private static void notifyOfBindErrors(ClusterSettings in) {
        sendClusterBindErrorEmail(in.getBindAddresses());
        setClusterBindErrorWarning(true);
    }

    /**
     * Make explicit check of the configured bind addresses.
     *
     * If a correct address is found, this server leaves the cluster. If no correct interfaces are found again,
     * the bind error is reported and a new check is scheduled.
     */
    private static void checkBindInterfaces(ClusterSettings in) {
        Log.info(ClusterManager.class, "Checking bind interfaces");
        Collection<String> validatedInterfaces = validatedInterfaces(new HashSet<>(in.getBindAddresses()));
        if (validatedInterfaces.isEmpty()) {
            notifyOfBindErrors(in);
            ConcurrentUtil.schedule(in.getValidationInterval(), TimeUnit.MILLISECONDS, () -> {
                checkBindInterfaces(BridgeGateController.getInstance().getClusterSettings());
            });
        } else {
            // todo: currently if a new valid interface is found we just shutdown the cluster, if it's running of course.
            SystemManager.leaveCluster();
        }
    }

    private static void sendClusterBindErrorEmail(List<String> bindAddresses) {
        String msg = MessageFormat.format(LocalizedText.getLocalizedString("MSG_NO_CLUSTER_BIND_ADDRESSES"),
                "\n\t"+CollectionUtil.mkString(bindAddresses,"\n\t")+"\n","\n\t"+CollectionUtil.mkString(localInterfaces(),"\n\t")+"\n");
        BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BRIDGEGATE_CLUSTER_CONFIGURATION"), msg);
    }

    private static void setClusterBindErrorWarning(boolean hasError) {
        // An empty message means there is no warning to show.
        String msg = "";
        if (hasError) msg = LocalizedText.getLocalizedString("WRN_NO_CLUSTER_BIND_ADDRESSES");
        BridgeGateController.setClusterBindErrorWarning(msg);
    }


    /**
     * Matches an address against a glob pattern; 0 when the second argument matches the first as a glob.
     */
    public static final Comparator<String> bindComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return Pattern.compile(FileUtil.getRegexFromGlob(o1)).matcher(o2).matches()?0:1;
        }
    };

    /**
     * Find all the correct interfaces for a set of provided interfaces to be used for cluster member connections
     *
     * Uses {@link NetworkInfo#localAddresses()} to determine the current network adapter interfaces
     *
     * @param bindAddresses the provided addresses to bind to for a given cluster.
     * @return              the all correct interfaces to be used by the cluster
     */
    private static final Collection<String> validatedInterfaces(Set<String> bindAddresses) {
        Set<String> localInterfaces = localInterfaces();
        return CollectionUtil.intersect(bindAddresses,localInterfaces,bindComparator);
    }

    private static final Set<String> localInterfaces() {
        return FluentIterable.from(NetworkInfo.localAddresses()).transform((InetAddress::getHostAddress)).toSet();
    }
}
