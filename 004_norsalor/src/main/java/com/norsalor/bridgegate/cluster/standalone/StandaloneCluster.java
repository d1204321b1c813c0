/*
 * Builds a Hazelcast-backed cluster from a config that turns off multicast, TCP/IP and AWS
 * joining, so the node does not look for peers by any of these means. The network interface
 * restriction is also disabled. A random UUID in the instance name gives each config a distinct
 * name. The constructor hands this config to HazelcastCluster and calls init() once the superclass
 * has been built.
 */
package com.norsalor.bridgegate.cluster.standalone;

import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.cluster.hazelcast.HazelcastCluster;

import java.util.UUID;

public class StandaloneCluster extends HazelcastCluster implements Cluster {

    public StandaloneCluster() {
        super(getClusterConfig());
        init();
    }

    public static Config getClusterConfig(){

        Config config = new Config();
        // A fresh UUID per call means two clusters in one JVM never share an instance name.
        String name = UUID.randomUUID().toString();

        config.setInstanceName("bridgegate-" + name);

        MulticastConfig multicast = new MulticastConfig();
        multicast.setEnabled(false);

        TcpIpConfig tcpip = new TcpIpConfig();
        tcpip.setEnabled(false);

        AwsConfig aws = new AwsConfig();
        aws.setEnabled(false);

        JoinConfig join = new JoinConfig();
        join.setMulticastConfig(multicast);
        join.setTcpIpConfig(tcpip);
        join.setAwsConfig(aws);

        // The config's existing NetworkConfig is modified in place and then set back.
        NetworkConfig network = config.getNetworkConfig();
        InterfacesConfig interfaces = new InterfacesConfig();
        interfaces.setEnabled(false);
        network.setInterfaces(interfaces);

        network.setJoin(join);
        config.setNetworkConfig(network);

        return config;
    }

}
