/*
 * Hands out MSMQ engines for an MSMQEngineInfo, either from a per-info pool or built fresh,
 * depending on a controller flag read on each call. Pools are created lazily in a Guava
 * LoadingCache keyed by the info's equals and hashCode, so equal infos share one pool. Pool limits
 * are read from the controller only when a pool is first loaded. The single factory instance is
 * reached through getInstance.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MSMQEngineFactory {

    /**
     * The cache has no size or expiry settings, so a pool stays cached once it is loaded. Ages and
     * intervals are passed in seconds.
     */
    private final LoadingCache<MSMQEngineInfo, MSMQEnginePool> poolMap = CacheBuilder.newBuilder().build(new CacheLoader<MSMQEngineInfo, MSMQEnginePool>() {
        @Override
        public MSMQEnginePool load(MSMQEngineInfo key) {
            return new MSMQEnginePool(key,
                    BridgeGateController.getInstance().getMinMSMQPoolSize(),
                    BridgeGateController.getInstance().getMaxMSMQPoolSize(),
                    BridgeGateController.getInstance().getMaxMSMQPooledConnectionAge(),
                    TimeUnit.SECONDS,
                    BridgeGateController.getInstance().getMaxMSMQIdleAge(),
                    TimeUnit.SECONDS,
                    BridgeGateController.getInstance().getMSMQConnectionTestInterval(),
                    TimeUnit.SECONDS);
        }
    });

    private MSMQEngineFactory() {
    }

    /**
     * The instance is created when getInstance first touches this holder class, and JVM class
     * initialization makes that creation happen once.
     */
    private static class FactoryHolder {
        public static final MSMQEngineFactory instance = new MSMQEngineFactory();
    }

    public static MSMQEngineFactory getInstance() {
        return FactoryHolder.instance;
    }

    public MSMQEngine getEngine(final MSMQEngineInfo info) throws BridgeGateException {
        try {
            // The flag is checked on every call. Turning pooling off makes later calls build
            // engines directly, while pools already loaded stay in the cache.
            if(BridgeGateController.getInstance().isUseMSMQPool()) {
                final MSMQEnginePool pool = poolMap.get(info);
                return pool.getEngine();
            } else {
                return new MSMQEngine(info);
            }
        } catch (final ExecutionException ce) {
            Log.debug(getClass(), "Could not connect ot MSMQ", ce);
            // A checked failure while loading a pool is wrapped in BridgeGateException. The
            // unpooled path throws the constructor's BridgeGateException unchanged.
            throw new BridgeGateException("Could not connect to MSMQ", ce);
        }
    }

}
