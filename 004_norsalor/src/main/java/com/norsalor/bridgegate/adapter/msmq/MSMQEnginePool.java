package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * A pool of open MSMQ engines for one queue: engines are handed out one at a time and come back
 * through close. An idle engine older than the maximum age, idle longer than the maximum idle age,
 * or failing its connection test (after the test interval) is shut down instead of reused. At
 * most max engines are open; a request beyond that waits for one to come back.
 */
public class MSMQEnginePool
{
	private final MSMQEngineInfo info;
	private final int max;
	private final long maxAgeMs, maxIdleMs, testIntervalMs;
	private final Deque<PooledMSMQEngine> idle = new ArrayDeque<PooledMSMQEngine>();
	private int open = 0;

	public MSMQEnginePool(MSMQEngineInfo info, int min, int max, long maxAge, TimeUnit ageUnit, long maxIdle, TimeUnit idleUnit, long testInterval,
			TimeUnit testUnit)
	{
		this.info = info;
		// At least one engine is allowed, so getEngine can always open one.
		this.max = Math.max(1, max);
		this.maxAgeMs = ageUnit.toMillis(maxAge);
		this.maxIdleMs = idleUnit.toMillis(maxIdle);
		this.testIntervalMs = testUnit.toMillis(testInterval);
		// Pre-opens up to min engines, never more than max; the first failure stops pre-opening
		// without failing construction.
		for (int i = 0; i < Math.min(min, this.max); i++)
		{
			try
			{
				idle.push(new PooledMSMQEngine(info, this));
				open++;
			}
			catch (BridgeGateException e)
			{
				Log.debug(getClass(), "could not open an engine for " + info + ": " + e.getMessage());
				break;
			}
		}
	}

	private boolean usable(PooledMSMQEngine e)
	{
		// A non-positive age or idle limit turns that check off.
		if ((maxAgeMs > 0 && e.getTotalAge() > maxAgeMs) || (maxIdleMs > 0 && e.getIdleAge() > maxIdleMs))
			return false;
		try
		{
			// The connection is tested only once the engine has been idle for the test interval; a
			// non-positive interval turns testing off. open() must still give a non-null result.
			return (testIntervalMs <= 0 || e.getIdleAge() < testIntervalMs || e.testConnection()) && e.open() != null;
		}
		catch (BridgeGateException ex)
		{
			return false;
		}
	}

	/** an open engine for the caller's use; give it back with clean() */
	public synchronized MSMQEngine getEngine() throws BridgeGateException
	{
		while (true)
		{
			while (!idle.isEmpty())
			{
				PooledMSMQEngine e = idle.pop();
				if (usable(e))
				{
					e.setOwner(Thread.currentThread());
					return e;
				}
				// An unusable engine is shut down and no longer counted as open.
				e.shutdown();
				open--;
			}
			if (open < max)
			{
				PooledMSMQEngine e = new PooledMSMQEngine(info, this);
				open++;
				e.setOwner(Thread.currentThread());
				return e;
			}
			try
			{
				// Waits on the pool's monitor until close() gives an engine back.
				wait();
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
				throw new BridgeGateException("Interrupted waiting for an MSMQ connection", ie);
			}
		}
	}

	/** takes an engine back */
	public synchronized void close(PooledMSMQEngine engine)
	{
		engine.setOwner(null);
		// Giving the same engine back twice does not put it in the idle deque twice.
		if (!idle.contains(engine))
			idle.push(engine);
		notifyAll();
	}

	/** shuts every idle engine down */
	public synchronized void shutdown()
	{
		for (PooledMSMQEngine e : idle)
			e.shutdown();
		// Only idle engines are counted down; engines still handed out stay counted as open.
		open -= idle.size();
		idle.clear();
	}

	@Override
	public String toString() { return "MSMQEnginePool[" + info + ", open=" + open + "]"; }
}
