/*
 * An engine that belongs to an MSMQEnginePool and records its creation time, last access time and
 * owning thread. open returns the engine itself only while its queue state is MQ_OK, refreshing
 * the access time. clean hands the engine back to the pool instead of tearing it down, while
 * shutdown runs the base clean for real and swallows any failure. Both age getters measure
 * milliseconds against the current time.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.util.Date;

public class PooledMSMQEngine extends MSMQEngine {
	private static final long serialVersionUID = 1L;
	
	private final MSMQEnginePool poolRef;
	private final Date created;
	private Date lastAccessed;
	private Thread owner;
	
	public PooledMSMQEngine(MSMQEngineInfo info, MSMQEnginePool pool) throws BridgeGateException {
		super(info);
		this.poolRef = pool;
		this.created = new Date();
		this.lastAccessed = new Date();
		// Starts with no owning thread.
		setOwner(null);
	}
	
	public MSMQEngine open() throws BridgeGateException {
		// Any state other than MQ_OK returns null, so callers must check the result before use.
		if (this.getQueueState() == MQ_OK) {
			this.setLastAccessed(new Date());
			return this;
		} else {
			return null;
		}
	}
	
	public long getTotalAge() {
		// Example: an engine constructed 5000 ms ago reports 5000.
		return new Date().getTime() - created.getTime();
	}
	
	public long getIdleAge() {
		return new Date().getTime() - getLastAccessed().getTime();
	}

	@Override
	public void clean() throws BridgeGateException {
		poolRef.close(this);
		// Stamped after the pool takes the engine back, so idle age counts from the moment it was
		// returned.
		setLastAccessed(new Date());
	}
	
	public void shutdown(){
		try {
			// Runs the base teardown; BridgeGateException is logged at warn and any other
			// exception at debug, so nothing propagates to the caller.
			super.clean();
		} catch (BridgeGateException e) {
			Log.warn(this.getClass(), "There was a problem shutting down a pooled connection: " + e.getMessage());
			Log.debug(this.getClass(), e);
		} catch (Exception e){
			Log.debug(this.getClass(), "Found an exception while shutting down -- ignore", e);
		}
	}

	public Thread getOwner() {
		return owner;
	}

	public void setOwner(Thread owner) {
		this.owner = owner;
	}

	public Date getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(PooledMSMQEngine.class).add("super", super.toString()).add("ref", poolRef).toString();
	}	
}
