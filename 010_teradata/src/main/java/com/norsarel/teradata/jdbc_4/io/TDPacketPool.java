package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.logging.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * TDPacketPool implements a recycler for TDPackets.  
 * 
 * Using a pool to recycle packets cuts down on the number of instances of TDPacket buffers, caching
 * and allowing subsequent use of a previously allocated buffer.
 * 
 * 
 */

public class TDPacketPool
{
	protected Log log;

	private Pool pool64K;
	private Pool pool1MB;

	private static int max64K = 10;
	private static int max1MB = 10;

	private static volatile TDPacketPool instance = null;

	private TDPacketPool(Log log)
	{
		this.log = log;
		pool64K = new Pool(65156, max64K);
		pool1MB = new Pool(1048552, max1MB);
	}

	static Class tdPacketPoolClass;
	/**
	 * Strictly follow the Singleton pattern so we just have one TDPacketPool
	 * @param log the log used by the pool
	 *
	 * @return the shared pool
	 */
	public static TDPacketPool getInstance(Log log)
	{
		if (instance == null)	// Avoid synchronization if we can 
		{
			Class classToLock;
			if (tdPacketPoolClass == null)
			{
				tdPacketPoolClass = classToLock = classForName("com.norsarel.teradata.jdbc_4.io.TDPacketPool");
			}
			else
			{
				classToLock = tdPacketPoolClass;
			}
			
			synchronized (classToLock)
			{
				// Checked again under the lock because another thread may have created the
				// instance after the unlocked check. Only the first caller's log is kept.
				if (instance == null)
				{
					instance = new TDPacketPool(log);
				}
			}	
		}

		return instance;
	}	
	
	/**
	 * Fetch a TDPacket from the pool if one is available else come up with one via new
	 *
	 * @param size the requested packet size
	 *
	 * @return a packet from the 1MB pool if size exceeds the 64K packet size, else from the 64K pool
	 */
	public TDPacket getTDPacket(int size) 
	{
		// Only the size picks the pool; the packet keeps that pool's fixed size. So 65156 is
		// served by the 64K pool, while 65157 gets a 1MB-pool packet of 1048552 bytes.
		if (size > 65156)
		{
			return pool1MB.getTDPacket();
		}
		else
		{
			return pool64K.getTDPacket();
		}
	}

	/**
	 * Fetch a TDPacket from the pool if one is available else come up with one via new
	 *
	 * @return a packet from the 64K pool
	 */
	public TDPacket getTDPacket() 
	{
		return getTDPacket(65156);
		
	}

	/**
	 * Return a TDPacket to the pool.
	 *
	 * Packets with a capacity below 1MB go to the 64K pool, the others to the 1MB pool.
	 * If a pool has no free strong slot left, the packet is kept only through a weak reference,
	 * so the gc may reclaim it.
	 *
	 * packets are fetched and returned to the pool at will so we need to update our tracking info atomically
	 *
	 * @param packet the packet to recycle
	 */

	public void returnTDPacket(TDPacket packet)
	{
		if (packet.getBuffer().capacity() < 1048552)
		{
			pool64K.returnTDPacket(packet);
		}
		else
		{
			pool1MB.returnTDPacket(packet);
		}
	}

	public static int getMax64K() 
	{
		return max64K;
	}

	public static int getMax1MB() 
	{
		return max1MB;
	}

	/**
	 * Values of zero or less are ignored. The limit is read when the singleton builds its pools,
	 * so changing it after the first getInstance does not resize them.
	 */
	public static void setMax64(int max64K) 
	{
		if (max64K > 0)
		{
			TDPacketPool.max64K = max64K;
		}
	}

	/**
	 * Same rule as setMax64.
	 */
	public static void setMax1MB(int max1MB) 
	{
		if (max1MB > 0)
		{
			TDPacketPool.max1MB = max1MB;
		}
	}


	public void getPoolStatistics()
	{
		log.info("Pool 64K newCount " + pool64K.getNewCount());
		log.info("Pool 64K poolCount "+ pool64K.getPoolCount());
		log.info("Pool 64K refFreeCount "+ pool64K.getRefFreeCount());
		log.info("Pool 64K refListCount "+ pool64K.getRefListCount());
		log.info("Pool 64K refPoolCount "+ pool64K.getRefPoolCount());
		log.info("Pool 64K poolReturn "+ pool64K.getPoolReturn());
		log.info("Pool 64K refPoolReturn "+ pool64K.getRefPoolReturn());
		log.info("Pool 64K totalRequest "+ pool64K.getTotalRequests());
		log.info("Pool 64K totalReturns "+ pool64K.getTotalReturns());

		log.info("Pool 1MB newCount " + pool1MB.getNewCount());
		log.info("Pool 1MB poolCount "+ pool1MB.getPoolCount());
		log.info("Pool 1MB refFreeCount "+ pool1MB.getRefFreeCount());
		log.info("Pool 1MB refListCount "+ pool1MB.getRefListCount());
		log.info("Pool 1MB refPoolCount "+ pool1MB.getRefPoolCount());
		log.info("Pool 1MB poolReturn "+ pool1MB.getPoolReturn());
		log.info("Pool 1MB refPoolReturn "+ pool1MB.getRefPoolReturn());
		log.info("Pool 1MB totalRequest "+ pool1MB.getTotalRequests());
		log.info("Pool 1MB totalReturns "+ pool1MB.getTotalReturns());
	}


	/// Private implementation of a Pool

	private class Pool
	{
		private Object lock;
		private ArrayList refList;
		private int packetSize;
		/**
		 * Index of the topmost filled slot, or -1 when empty. Slots 0 through current hold
		 * packets, so with max 10 the pool is full at current 9.
		 */
		private int current = -1;
		private TDPacket pool[];
		private int minSpare;
		private int maxSpare;
		private int counter = 0;
		private int poolGetCount = 0;
		private int refPoolGetCount = 0;
		private int newCount = 0;
		private int refFreeCount = 0;
		private int poolReturn = 0;
		private int refPoolReturn = 0;
		private int totalRequests = 0;
		private int totalReturns = 0;
		private int max;

		public Pool(int size, int max) 
		{
			this.packetSize = size;
			lock = new Object();
			this.refList = new ArrayList();
			this.max = max;
			pool = new TDPacket[max];
		}


		public synchronized void returnTDPacket(TDPacket packet)
		{
			WeakReference wr;
			int slot = -1;

			totalReturns++;

			synchronized (lock)
			{
				// The slot is reserved under the lock and filled afterwards. current < max - 1
				// means a slot above the top is still free.
				if (current < max - 1)
				{
					slot = ++current;
				}
			}

			// Cleared on both paths, so the next caller always gets a cleared packet.
			packet.clear();

			if (slot >= 0)
			{
				log.debug("packet returned to pool: " + packet);
				pool[slot] = packet;
				poolReturn++;
				packet = null;
			}
			else
			{
				log.debug("packet returned to reference pool: " + packet);

			/// else resort to the weak reference

				wr = new WeakReference(packet);
				synchronized (lock)
				{
					// This list is pruned only by getTDPacket, which drops dead references as it
					// scans.
					refList.add(wr);
					refPoolReturn++;
					packet = null;	/// tell gc this is unreachable via strong references.
				}
			}
		}

		///
		/// Fetch a packet.
		///

		public synchronized TDPacket getTDPacket()
		{
			TDPacket packet = null;
			WeakReference wr;
			int slot = -1;

			totalRequests++;

			synchronized (lock)
			{
				// Strong slots are served first, last returned first out.
				if (current >= 0)
				{
					slot = current--;
				}
			}

			if (slot >= 0)
			{
				packet = pool[slot];
				poolGetCount++;
				log.debug("Getting packet from pool: " + packet );
				return packet;
			}

			synchronized (lock)
			{
				Iterator itr = refList.iterator();
				while (itr.hasNext())
				{
					wr = (WeakReference)itr.next();
					// A null get() means the gc reclaimed the packet, so that entry is removed and
					// counted in refFreeCount. A live entry is removed too, so the packet is
					// handed out only once.
					packet = (TDPacket)wr.get();
					wr = null;
					if (packet != null)
					{
						wr = null;
						itr.remove();
						break;
					}
					else
					{
						log.debug("A wr was null: ");
						itr.remove();
						refFreeCount++;
						wr = null;
						// Some gc'd reference cleanup
					}
				}
			}

			if (packet != null)
			{
				log.debug("obtaining packet from weak reference TDPacketPool: ");
				refPoolGetCount++;
				return packet;
			}

			// Neither store had a packet, so one of this pool's fixed size is allocated.
			packet = new TDPacket(packetSize, log);
			log.debug("new of packet: " + packet);
			newCount++;

			return packet;
		}

		public int getMax64K()
		{
			return max64K;
		}

		public int getPoolCount()
		{
			return poolGetCount;
		}
		public int getRefPoolCount()
		{
			return refPoolGetCount;
		}
		public int getNewCount()
		{
			return newCount;
		}
		public int getRefFreeCount()
		{
			return refFreeCount;
		}
		public int getRefListCount()
		{
			return refList.size();
		}
		public int getPoolReturn()
		{
			return poolReturn;
		}
		public int getRefPoolReturn()
		{
			return refPoolReturn;
		}
		public int getTotalRequests()
		{
			return totalRequests;
		}
		public int getTotalReturns()
		{
			return totalReturns;
		}
	}
	
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Without the class object there is no lock for creating the singleton
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
