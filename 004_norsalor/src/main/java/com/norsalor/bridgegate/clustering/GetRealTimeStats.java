package com.norsalor.bridgegate.clustering;

import com.norsalor.bridgegate.SystemManager;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Class that will get called by a distributed task to get a member's realtime stats.
 */
public class GetRealTimeStats implements Callable<RealTimeStats>, Serializable
{
	private static final long serialVersionUID = 1L;
	
	@Override
	public RealTimeStats call() throws Exception   {	   
      // Used memory is total minus free heap at call time, e.g. 512 MB total and 200 MB free gives
      // 312 MB.
      return new RealTimeStats(SystemManager.getThreadCount().get(), 
                               Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(), 
                               SystemManager.getLastTimeCalled());

	}

}
