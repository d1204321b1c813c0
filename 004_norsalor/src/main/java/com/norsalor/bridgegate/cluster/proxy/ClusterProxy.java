package com.norsalor.bridgegate.cluster.proxy;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Either;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.exceptions.BridgeGateClusterException;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.log.Log;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Provides common methods to control the execution of code on a member in the cluster. The proxy abstracts the transport used
 * to communicate between nodes to the subclasses. Code is run directly on the local server when the current server is the
 * target.
 */
public abstract class ClusterProxy {
    private final Member target;
    private String alias;

    public ClusterProxy(Member target) {
        Preconditions.checkNotNull(target);
        this.target = target;
    }

    /**
     * Resolves the alias against the current load stats; throws NoSuchElementException when no
     * member has that name or it is inactive.
     */
    public ClusterProxy(final String alias) {
        this.alias = alias;
        Map<InetSocketAddress, ServerLoadStats> servers = getCluster().getServerLoadStats();
        Option<Map.Entry<InetSocketAddress, ServerLoadStats>> memberOpt = CollectionUtil.find(servers.entrySet(), new Predicate<Map.Entry<InetSocketAddress, ServerLoadStats>>() {
            @Override
            public boolean apply(Map.Entry<InetSocketAddress, ServerLoadStats> input) {
                return alias.equals(input.getValue().getName());
            }
        });
        if (memberOpt.isSome() && memberOpt.get().getValue().isActive()) {
            // The get assumes the member is still known to the cluster under the address taken
            // from the stats.
            target = getCluster().getMember(memberOpt.get().getKey()).get();
        }
        else {
            throw new NoSuchElementException("The cluster member named " + alias + " is not currently active");
        }
    }

    protected Cluster getCluster() {
        return SystemManager.getCluster();
    }

    public Member getTarget() {
        return target;
    }

    /**
     * Alias is looked up lazily for proxies built from a Member, using double-checked locking so
     * concurrent callers fetch it once; the unsynchronized read may see null and then enter the
     * lock.
     */
    public Option<String> getAlias() {
        if (alias == null && target != null) {
            synchronized(this) {
                if (alias == null) {
                    alias = SystemManager.getCluster().getServerLoadStats(target).getName();
                }
            }
        }
        return Option.of(alias);
    }

    /**
     * Execute the callable on the target member held by this proxy. If the target is the local member the callable is run
     * directly, otherwise it is sent to the remote member through the cluster. The call will block until the result is
     * available.
     *
     * @param callable The code to be executed
     * @param <V>      The return type of the internal code
     * @return The result of the internal call
     */
    public <V> V executeOnCluster(Callable<V> callable) {
        Log.debug(getClass(), "Running code on cluster member " + target.toString() + " from " + getCluster().getSelf());
        try {
            // Blocks the caller until the result is available; interruption and remote failure
            // both surface as BridgeGateClusterException.
            return executeOnClusterAsync(callable).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new BridgeGateClusterException("Could not execute on target " + getTarget(), e);
        }
    }

    protected <V> Future<V> executeOnClusterAsync(final Callable<V> callable) {
        // Local targets skip the transport and run the callable on the calling thread, so no retry
        // applies there.
        if (getTarget().localMember()) {
            try {
                return ConcurrentUtil.blocking(callable);
            } catch (Exception e) {
                throw new BridgeGateClusterException("Could not execute locally " + getTarget(), e);
            }
        }

        // Submission to a remote member is retried up to the count given here; only failures in
        // submitting are retried, not failures of the callable itself, which appear later from the
        // future.
        Either<? extends Exception, Future<V>> result = CallableUtil.retry(2, new Callable<Future<V>>() {
            @Override
            public Future<V> call() throws IllegalStateException {
                Log.debug(getClass(), "Executing on remotebox " + getTarget().getSocketAddress().getAddress().getHostAddress());
                return getCluster().runOnServer(getTarget(), callable);
            }
        });

        if (result.isRight()) {
            return result.getRight();
        }

        // Left holds the exception from the final failed attempt.
        Exception e = result.getLeft();
        throw new BridgeGateClusterException("Could not execute on the cluster: " + e.getMessage(), e);
    }

    protected void executeOnAll(Callable<Void> callable) {
        // Runs on every member, this proxy's target included, regardless of the target.
        getCluster().runOnServers(getCluster().members(), callable);
    }

    Option<Member> getMemberFromURL(String serverURL) {
        try {
            // A scheme is prefixed so URI parses host and port; input that does not parse yields
            // None rather than an exception.
            return getMemberFromURI(new URI("bridgegate://" + serverURL));
        } catch (URISyntaxException e) {
            return None.of();
        }
    }

    Option<Member> getMemberFromURI(URI uri) {
        // Without a port in the text, getPort gives -1, which InetSocketAddress rejects with
        // IllegalArgumentException.
        return Option.from(getCluster().getMember(new InetSocketAddress(uri.getHost(), uri.getPort())));
    }
}
