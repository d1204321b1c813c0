/*
 * Builds a Hazelcast client configuration from cluster settings and connects a client with it, so
 * the inherited cluster operations go through a remote client. With a config file, member
 * addresses come from that file, and then group name, password and fallback addresses come from
 * the settings; without one, group and addresses come from the settings alone.
 */
package com.norsalor.bridgegate.cluster;

import com.google.common.base.Function;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.norsalor.bridgegate.cluster.hazelcast.HazelcastCluster;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.settings.ClusterSettings;

import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * Client call to Cluster. Used to create a cluster connection to remote cluster system.
 * 
 */
public class ClusterClient extends HazelcastCluster implements Cluster {

    protected static ClientConfig getClientConfig(ClusterSettings settings) {
        return settings.getConfigFileName().some(new Function<String, ClientConfig>() {
            @Nullable
            @Override
            public ClientConfig apply(String input) {
                return overrideClientConfig(buildClientConfig(loadClusterConfig(input)),settings);
            }
        }).none(new Function0<ClientConfig>() {

            @Override
            public ClientConfig apply() {
                return getClientConfigBGXML(settings);
            }
        });
    }

    public static ClientConfig getClientConfigBGXML(ClusterSettings settings) {
        ClientConfig config = new ClientConfig();
        config.setGroupConfig(configureGroup(config.getGroupConfig(),settings));
        config.getNetworkConfig().setAddresses(settings.getBindAddresses());
        return config;
    }

    private static ClientConfig buildClientConfig(Config config) {
        ClientConfig clientConfig = new ClientConfig();
        if (config != null && config.getNetworkConfig() != null && config.getNetworkConfig().getJoin() != null && config.getNetworkConfig().getJoin().getTcpIpConfig() != null) {
            for (String address : config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers()) {
                // add the configured port and the following 14 ports for each member
                IntStream.iterate(config.getNetworkConfig().getPort(), i -> i + 1).limit(15).forEach(i -> clientConfig.getNetworkConfig().addAddress(address+":"+i));
            }
        }
        return clientConfig;
    }

    private static ClientConfig overrideClientConfig(ClientConfig config, ClusterSettings settings) {
        for (String name: settings.getClusterName()) config.getGroupConfig().setName(name);
        for (String pw: settings.getClusterPassword()) config.getGroupConfig().setPassword(pw);
        // Bind addresses are used only when the file yielded no members.
        if (config.getNetworkConfig().getAddresses().isEmpty()) config.getNetworkConfig().setAddresses(settings.getBindAddresses());
        return config;
    }

    public ClusterClient(ClusterSettings settings) {
        // The config helpers are static because they must run before the superclass constructor.
        super(HazelcastClient.newHazelcastClient(getClientConfig(settings)));
    }

}
