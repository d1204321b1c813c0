package com.norsalor.bridgegate.cluster;

/**
 * Listener interface to Cluster servers. Used to register joining and leaving servers.
 *
 *
 */
public interface ClusterListener<T> {

    /**
     * This method is invoked when a server joins to this server's cluster.
     *
     * @param s the server that joined this server's cluster
     */
    public void onJoin(T s);

    /**
     * This method is invoked when a server leaves this server's cluster.
     * A server leaving this server's cluster can be either because of the internal server
     * specified action, or server crashes.
     *
     * @param s the server that left this server's cluster
     */
    public void onLeave(T s);
}
