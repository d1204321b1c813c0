/*
 * Holds an immutable set of cluster options: name, password, bind addresses, failover, weight,
 * ping rate, synchronization, thread limit, heartbeat timeout, config file names, management
 * center and validation interval. Values come in through the constructor and are read back through
 * getters. STANDALONE gives defaults that bind only to the loopback address. withInterfaces builds
 * a changed copy rather than mutating, so an instance can be shared freely.
 */
package com.norsalor.bridgegate.settings;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class ClusterSettings {

    private final Option<String> clusterName, clusterPassword;
    private final List<String> bindAddresses;
    private final boolean failover;
    private final float weight;
    private final long pingRate;
    private final boolean useSynchronization;
    private final int maxThreads;
    private final int heartbeatTimeout;
    private final Option<String> configFileName;
    private final Option<String> clientConfigFileName;
    private final Option<String> managementCenter;
    private final long validationInterval;

    public ClusterSettings(
            Option<String> clusterName,
            Option<String> clusterPassword,
            List<String> bindAddresses,
            boolean failover,
            float weight,
            long pingRate,
            boolean useSynchronization,
            int maxThreads,
            int nodeTimeout,
            Option<String> configFileName,
            Option<String> clientConfigFileName,
            Option<String> managementCenter, long validationInterval) {
        this.clusterName = clusterName;
        this.clusterPassword = clusterPassword;
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not show
        // here; it throws NullPointerException on a null list or a null element.
        this.bindAddresses = ImmutableList.copyOf(bindAddresses);
        this.failover = failover;
        this.weight = weight;
        this.pingRate = pingRate;
        this.useSynchronization = useSynchronization;
        this.maxThreads = maxThreads;
        // The constructor parameter nodeTimeout is stored as heartbeatTimeout and is read back
        // only through getHeartbeatTimeout.
        heartbeatTimeout = nodeTimeout;
        this.configFileName = configFileName;
        this.clientConfigFileName = clientConfigFileName;
        this.managementCenter = managementCenter;
        this.validationInterval = validationInterval;
    }

    /**
     * Defaults: no cluster name, password or config files, no failover, weight 1.0, ping rate
     * 30000, synchronization on, 200 threads and heartbeat timeout 30. The last argument converts
     * 5 minutes to milliseconds, giving a validation interval of 5 × 60 × 1000 = 300000.
     */
    public static final ClusterSettings STANDALONE = new ClusterSettings(
            None.<String>of(),
            None.<String>of(),
            ImmutableList.<String>of(InetAddress.getLoopbackAddress().getHostAddress()), // If we are going to
                                                                                          // bind, only do so to
                                                                                         // the loopback
            false,
            1.0f,
            30000,
            true,
            200,
            30,
            None.<String>of(),
            None.<String>of(),
            None.<String>of(),
            TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES));

    public Option<String> getClusterName() {
        return clusterName;
    }

    public Option<String> getClusterPassword() {
        return clusterPassword;
    }

    public List<String> getBindAddresses() {
        return bindAddresses;
    }

    public boolean isFailover() {
        return failover;
    }

    public float getWeight() {
        return weight;
    }

    public long getPingRate() {
        return pingRate;
    }

    public boolean isUseSynchronization() {
        return useSynchronization;
    }

    @SuppressWarnings("unused")
    public Option<String> getConfigFileName() {
        return configFileName;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof ClusterSettings)) {
            return false;
        }

        ClusterSettings other = (ClusterSettings) o;

        // Fields are compared through Guava's Objects.equal, so the primitive fields are boxed and
        // matched with equals.
        return Objects.equal(clusterName, other.clusterName)
                && Objects.equal(clusterPassword, other.clusterPassword)
                && Objects.equal(bindAddresses, other.bindAddresses)
                && Objects.equal(failover, other.failover)
                && Objects.equal(weight, other.weight)
                && Objects.equal(pingRate, other.pingRate)
                && Objects.equal(maxThreads, other.maxThreads)
                && Objects.equal(heartbeatTimeout, other.heartbeatTimeout)
                && Objects.equal(useSynchronization, other.useSynchronization)
                && Objects.equal(configFileName, other.configFileName)
                && Objects.equal(managementCenter, other.managementCenter);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances give equal hash codes.
        return Objects.hashCode(clusterName, clusterPassword, bindAddresses, failover, weight, pingRate,
                useSynchronization, maxThreads, heartbeatTimeout, configFileName, managementCenter);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("Cluster Name", clusterName)
                .add("Cluster Password", "********")
                .add("Bind Addresses", bindAddresses)
                .add("Failover?", failover)
                .add("Weight", weight)
                .add("Ping Rate", pingRate)
                .add("Use Template Synchronization?", useSynchronization)
                .add("Maximum distributed threads", maxThreads)
                .add("Timeout for node leaving the cluster", heartbeatTimeout)
                .add("Configuration File", configFileName)
                .add("Management Center", managementCenter)
                .toString();
    }

    @SuppressWarnings("unused")
    public Option<String> getManagementCenter() {
        return managementCenter;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public Option<String> getClientConfigFileName() {
        return clientConfigFileName;
    }

    public long getValidationInterval() {
        return validationInterval;
    }

    /**
     * Copies every other field unchanged into a new instance with interfaces as the bind
     * addresses; the constructor copies the list, so the same null rules apply to it.
     */
    public ClusterSettings withInterfaces(List<String> interfaces) {
        return new ClusterSettings(
                clusterName,
                clusterPassword,
                interfaces,
                isFailover(),
                getWeight(),
                getPingRate(),
                isUseSynchronization(),
                getMaxThreads(),
                getHeartbeatTimeout(),
                getConfigFileName(),
                getClientConfigFileName(),
                getManagementCenter(),
                getValidationInterval() );
    }
}
