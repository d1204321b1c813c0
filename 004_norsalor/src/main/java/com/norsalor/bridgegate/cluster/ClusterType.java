/*
 * Backend kinds the cluster manager factory builds: member, client, standalone.
 */
package com.norsalor.bridgegate.cluster;

public enum ClusterType {
    CLUSTER,
    CLIENT,
    STANDALONE;
}
