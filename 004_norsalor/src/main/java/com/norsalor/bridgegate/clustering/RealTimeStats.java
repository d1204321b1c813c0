package com.norsalor.bridgegate.clustering;

import java.io.Serializable;

/**
 * Class is used for the member to provide realtime stats to the coordinating server.
 */
public class RealTimeStats implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long threadCount;
	
	private long memoryUsed;
	
	private long lastTimeCalled;

	/**
	 * Constructor.
	 * 
	 * @param activeThreads
	 * @param memoryUsed 
	 * @param lastTimeCalled 
	 */
	public RealTimeStats(long activeThreads, long memoryUsed, long lastTimeCalled)
	{
		this.threadCount = activeThreads;
		this.memoryUsed = memoryUsed;
		this.lastTimeCalled = lastTimeCalled;
	}
	
	/**
    * @return the threadCount
    */
   public long getThreadCount()
   {
      return threadCount;
   }

   /**
    * @return the memory used
    */
   public long getMemoryUsed()
   {
      return memoryUsed;
   }

   public long getLastTimeCalled()
   {
      return lastTimeCalled;
   }
}
