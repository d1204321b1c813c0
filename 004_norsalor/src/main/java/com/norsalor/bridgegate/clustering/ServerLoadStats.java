/*
 * Holds one cluster member's identity and load figures so a coordinating server can compare
 * members and pick among them. The load figures cover threads, memory, traffic, scheduler state
 * and license limits. Identity fields are set at construction, while load figures are refreshed by
 * update, which takes them from a newer instance; copy relies on update as well. Equality, hashing
 * and compareTo go by the IP address string alone, so two snapshots of the same address count as
 * the same member. The isServer predicate picks active members that are neither fail-over nor
 * proxy servers, and pingServer sends an asynchronous rejoin ping to the member's address.
 */
package com.norsalor.bridgegate.clustering;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.concurrent.DaemonThreadFactory;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Class is used for the BG server to provide real time stats to coordinating server.
 */
public class ServerLoadStats implements Serializable, Comparable<ServerLoadStats>
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String commonName;

	private int port;

	private int clusterPort;

	private String ipAddress;

	/**
	 * update assigns the other instance's AtomicLong itself rather than its value, so after update
	 * or copy both objects share one counter. The constructor and setThreadCount create a fresh
	 * one.
	 */
	private AtomicLong threadCount = new AtomicLong(0);

	private boolean active = true;

	private long lastTimeCalled = 0;

	private long totalMemory = 0;

	private long freeMemory = 0;

	private String os; // operating system

	private long serverStartTime = 0;

	private long transCount = 0; // number of transaction in the last sampling
									// period

	private long inboundDataSize = 0; // inbound data since the last sampled
										// period

	private long outboundDataSize = 0; // outbound data since the last sampled
										// period

	private boolean schedulerRunning = false; // true: master scheduler running
												// on the server

	private long schedulerThreadCount = 0; // total scheduler thread executing
											// at the last sample

	private long serverUpTime = 0;

	private double serverWeight = 1.0;

	private boolean failOverServer = false;

	private boolean bgProxyServer = false;

	private boolean preferredPrimary = false;

	private String version = "";

	private String build = "";

	/**
	 * Always replaced by the constructor's maxMem argument; hasExceedMaxSetting compares
	 * getMemoryUsed against it.
	 */
	private long maxMemoryUseAllowed = 140000000;

	/**
	 * Stays at 9999 when the constructor gets zero or a negative limit; hasExceedMaxSetting
	 * compares the thread count against it.
	 */
	private long maxConcurrentTransactions = 9999;

	// license info
	private String licensesType = "";

	/**
	 * The license fields stay at -1, an empty type and a null date until updateLicensesInfo runs;
	 * update does not carry them over.
	 */
	private int liceneseNumTemplates = -1;

	private int liceneseNumWorkflows = -1;

	private int liceneseNumTemplatesAndWorkflows = -1;

	private Date licenseExpireDate = null;

	/**
	 * Populate the statistics of the server.
	 * 
	 * @param name
	 * @param _commonName
	 * @param port
	 * @param ipAddress
	 * @param threadCount
	 */
	public ServerLoadStats(String name, String _commonName, int port, int clusterPort, String ipAddress,
			long threadCount, double weight, boolean failOverSvr, boolean _bgProxyServer, boolean _preferredPrimary,
			long maxMem, long maxConTrx)
	{
		// A null name stays null, while a null common name falls back to the controller's common
		// name; non-null values are trimmed.
		if (name != null)
			this.name = name.trim();
		if (_commonName != null)
			this.commonName = _commonName.trim();
		else
		    this.commonName = BridgeGateController.getInstance().getCommonName();
		this.port = port;
		this.clusterPort = clusterPort;
		this.ipAddress = ipAddress;
		this.threadCount = new AtomicLong(threadCount);
		// Start time and last-call time both begin at construction, and version and build come
		// from the local Version class, so copy has to overwrite them through update.
		this.serverStartTime = System.currentTimeMillis();
		this.lastTimeCalled = System.currentTimeMillis();
		this.serverWeight = weight;
		this.failOverServer = failOverSvr;
		this.bgProxyServer = _bgProxyServer;
		this.preferredPrimary = _preferredPrimary;
		this.version = Version.getVersion();
		this.build = Version.getBuild();
		if (maxConTrx > 0)
			this.maxConcurrentTransactions = maxConTrx;
		this.maxMemoryUseAllowed = maxMem;
	}

	/**
	 * Builds a new instance from the identity fields and then pulls in the load figures with
	 * update. The result shares the source's thread counter. It starts active and with empty
	 * license fields, whatever the source holds.
	 */
	public ServerLoadStats copy()
	{
		ServerLoadStats copy = new ServerLoadStats(name, commonName, port, clusterPort, ipAddress,
				getThreadCount(), serverWeight, failOverServer, bgProxyServer, preferredPrimary, maxMemoryUseAllowed,
				maxConcurrentTransactions);
		copy.update(this);
		return copy;
	}

	public void updateLicensesInfo()
	{
		// Demo licenses are reported as LIC_EVAL and all others as LIC_PROD; every value is read
		// afresh from Ldtr on each call.
		licensesType = Ldtr.getCurrentLicenseIsDemo() ? "LIC_EVAL" : "LIC_PROD";
		liceneseNumTemplates = Ldtr.getCurrentLicenseNumTemplates();
		liceneseNumWorkflows = Ldtr.getCurrentLicenseNumWorkflows();
		liceneseNumTemplatesAndWorkflows = Ldtr.getCurrentLicenseNumTemplatesAndWorkflows();
		licenseExpireDate = Ldtr.getCurrentLicenseExpireDate();
	}

	public Date getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public String getLicensesType()
	{
		return licensesType;
	}

	public int getLiceneseNumTemplates()
	{
		return liceneseNumTemplates;
	}

	public int getLiceneseNumWorkflows()
	{
		return liceneseNumWorkflows;
	}

	public int getLiceneseNumTemplatesAndWorkflows()
	{
		return liceneseNumTemplatesAndWorkflows;
	}

	public String getName()
	{
		return name;
	}

	public String getCommonName()
	{
		return commonName;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getFreeMemory()
	{
		return freeMemory;
	}

	/**
	 * Derived on each call from the last reported totals. For example, total 512,000,000 and free
	 * 200,000,000 give 312,000,000.
	 */
	public long getMemoryUsed()
	{
		return totalMemory - freeMemory;
	}

	public long getMaxMemoryUseAllowed()
	{
		return maxMemoryUseAllowed;
	}

	public long getMaxConcurrentTransactions()
	{
		return maxConcurrentTransactions;
	}

	/**
	 * Reports overload when either limit is reached, not only exceeded. With the default limit of
	 * 9999, a thread count of exactly 9999 already returns true, as does memory used equal to
	 * maxMemoryUseAllowed.
	 */
	public boolean hasExceedMaxSetting()
	{
		boolean has = false;
		long tot = this.threadCount.longValue();
		if (tot >= maxConcurrentTransactions)
			has = true;
		if (this.getMemoryUsed() >= maxMemoryUseAllowed)
			has = true;
		return has;
	}

	public String getURL()
	{
		return String.format("%s:%d", getIpAddress(), getPort());
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String string)
	{
		ipAddress = string;
	}

	public long getServerUpTime()
	{
		return this.serverUpTime;
	}

	public long getServerStartTime()
	{
		return this.serverStartTime;
	}

	/**
	 * Up time is recalculated only here, so getServerUpTime returns the value from the last call,
	 * or the value update copied in.
	 */
	public void updateServerUpTime()
	{
		this.serverUpTime = System.currentTimeMillis() - this.serverStartTime;
	}

	public long getTranslationCount()
	{
		return transCount;
	}

	public long getInboundTotalSize()
	{
		return inboundDataSize;
	}

	public long getOutboundTotalSize()
	{
		return outboundDataSize;
	}

	/**
	 * Negative counts read as 0, but the raw value is still stored and copied by update as it is.
	 */
	public long getSchedulerThreadCount()
	{
		if(schedulerThreadCount < 0)
			return 0;
		else
			return this.schedulerThreadCount;
	}

	public double getServerWeight()
	{
		return this.serverWeight;
	}

	public boolean isFailOverServer()
	{
		return this.failOverServer;
	}

	public boolean isBGProxyServer()
	{
		return this.bgProxyServer;
	}

	public boolean isPreferredPrimary()
	{
		return preferredPrimary;
	}

	public void setSchedulerThreadCount(long tc)
	{
		this.schedulerThreadCount = tc;
	}

	public boolean isSchedulerRunning()
	{
		return schedulerRunning;
	}

	public void setSchedulerRunning(boolean srun)
	{
		this.schedulerRunning = srun;
	}

	public String getOperationSystem()
	{
		return os;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuild()
	{
		return build;
	}

	public boolean isActive()
	{
		return this.active;
	}

	/**
	 * Reactivating leaves schedulerRunning unchanged, so it stays false until setSchedulerRunning
	 * or update sets it again.
	 */
	public void setActive(boolean bol)
	{
		this.active = bol;

		if (!active)
		{
			// for local cache, false means the server is de-activated...
			// so set schedulerRunning to false
			setSchedulerRunning(false);
		}
	}

	public void setTotalMemory(long totMem)
	{
		this.totalMemory = totMem;
	}

	public void setFreeMemory(long freemem)
	{
		this.freeMemory = freemem;
	}

	public long getLastTime()
	{
		return lastTimeCalled;
	}

	/**
	 * Zero or negative times are ignored and the previous value is kept, e.g. setLastTime(0)
	 * leaves the construction time in place.
	 */
	public void setLastTime(long _lastTimeCalled)
	{
		this.lastTimeCalled = (_lastTimeCalled > 0) ? _lastTimeCalled : this.lastTimeCalled;
	}

	public long getThreadCount()
	{
		return threadCount.longValue(); 
	}
	
	/**
	 * @param threadCount	The threadCount to set.
	 */
	public void setThreadCount(AtomicLong threadCount) {
		// Copies the value into a new AtomicLong, so later changes to the caller's counter are not
		// seen here.
		this.threadCount = new AtomicLong(threadCount.longValue());
	}

	public void setOperationSystem(String os)
	{
		this.os = os;
	}

	public void setInboundTotalSize(long inboundDataSize)
	{
		this.inboundDataSize = inboundDataSize;
	}

	public void setOutboundTotalSize(long outboundDataSize)
	{
		this.outboundDataSize = outboundDataSize;
	}

	public void setTransactionCount(long transCount)
	{
		this.transCount = transCount;
	}

	/**
	 * Matches when the stored string equals either the literal IP text or the host name of inet.
	 * getHostName may trigger a reverse lookup.
	 */
	public boolean isServer(InetAddress inet)
	{
		return getIpAddress().equals(inet.getHostAddress()) || getIpAddress().equals(inet.getHostName());
	}

	/**
	 * Update the load stats.
	 * 
	 * @param newSt
	 */
	public void update(ServerLoadStats newSt)
	{
		// Copies load figures, address, start and up time, version, build and the memory limit
		// from newSt. It leaves name, common name, ports, weight, role flags, active state, the
		// transaction limit and license data as they were.
		this.threadCount = newSt.threadCount;
		this.freeMemory = newSt.getFreeMemory();
		this.totalMemory = newSt.getTotalMemory();
		this.os = newSt.os;
		this.transCount = newSt.transCount;
		this.serverStartTime = newSt.serverStartTime;
		this.outboundDataSize = newSt.outboundDataSize;
		this.ipAddress = newSt.ipAddress;
		this.inboundDataSize = newSt.inboundDataSize;
		this.setSchedulerRunning(newSt.schedulerRunning);
		this.schedulerThreadCount = newSt.schedulerThreadCount;
		this.lastTimeCalled = newSt.lastTimeCalled;
		this.serverUpTime = newSt.serverUpTime;
		this.version = newSt.version;
		this.build = newSt.build;
		this.maxMemoryUseAllowed = newSt.maxMemoryUseAllowed;
	}

	public static String getIpAddressFromEjbURL(String ejbUrl)
	{
		if (ejbUrl == null)
			return "";

		int length = ejbUrl.length();
		String returnString = "";
		try
		{
			// Drops the last five characters, e.g. host:1099 (9 characters) becomes host. A string
			// of exactly five characters gives an empty result, and a shorter one makes substring
			// throw, which is caught and also gives an empty string.
			returnString = ejbUrl.substring(0, length - 5);
		}
		catch (Exception e)
		{
			returnString = "";
		}

		return returnString;
	}

	public String toString()
	{
		return "ServerLoadStats\n\t" + 
				"name=" + name +
				"\n\tport=" + port +
				"\n\tipAddress=" + ipAddress +
				"\n\tactive=" + active +
				"\n\tthreadCount=" + threadCount +
				"\n\tfreeMemory=" + getFreeMemory() +
				"\n\tusedMemory=" + getMemoryUsed()
				+ "\n\ttotalMemory=" + getTotalMemory() +
				"\n\tmaxMemoryAllowed=" + getMaxMemoryUseAllowed() +
				"\n\tmaxConcurrentTrans=" + getMaxConcurrentTransactions() +
				"\n\toperSystem=" + getOperationSystem() +
				"\n\tserverUpTime=" + getServerUpTime() +
				"\n\tscheduler running=" + isSchedulerRunning() +
				"\n\tscheduler thread cnt=" + schedulerThreadCount +
				"\n\tlastCaled=" + lastTimeCalled +
				"\n\tinbound cnt=" + inboundDataSize +
				"\n\toutbound cnt=" + outboundDataSize +
				"\n\ttransCount=" + getTranslationCount() +
				"\n\tfailOver=" + failOverServer +
				"\n\tbgProxy=" + bgProxyServer +
				"\n\tpreferredPrimary=" + preferredPrimary +
				"\n\tweight=" + serverWeight + "\n\tversion=" + getVersion() + "\n";

	}

	/**
	 * Yields 0 only when both IP strings are equal and -1 in every other case, in line with equals
	 * and hashCode.
	 */
	public int compareTo(ServerLoadStats obj)
	{
		int results = -1;
		if (this.getIpAddress().compareTo(obj.getIpAddress()) == 0)
		{
			results = 0;
		}
		return results;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same IP string that equals compares, so instances equal by address land in
		// the same bucket; a null address hashes to 0.
		return ipAddress == null ? 0 : ipAddress.hashCode();
	}

	public boolean equals(Object object)
	{
		boolean results = false;
		if (object != null && object instanceof ServerLoadStats && this.getIpAddress().equals( ( (ServerLoadStats) object)
				.getIpAddress()))
		{
			results = true;
		}
		return results;
	}

	/**
	 * Guava Predicate that accepts members which are active and neither fail-over nor proxy
	 * servers.
	 */
	public final static Predicate<ServerLoadStats> isServer = new Predicate<ServerLoadStats>()
	{
		@Override
		public boolean apply(@Nullable ServerLoadStats input)
		{
			return input.isActive() && !input.isFailOverServer() && !input.isBGProxyServer();
		}
	};

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getClusterPort()
	{
		return clusterPort;
	}

	public void setClusterPort(int clusterPort)
	{
		this.clusterPort = clusterPort;
	}

	public String getClusterURL()
	{
		return String.format("%s:%d", getIpAddress(), getClusterPort());
	}

	public void setFailOverServer(boolean failover)
	{
		this.failOverServer = failover;
	}

	public void setBGProxyServer(boolean _bgProxyServer)
	{
		this.bgProxyServer = _bgProxyServer;
	}

	public void setPreferredPrimary(boolean _preferredPrimary)
	{
		this.preferredPrimary = _preferredPrimary;
	}

	public void setServerStartTime(long _serverStartTime)
	{
		this.serverStartTime = _serverStartTime;
	}
	
	/**
	 * Does nothing unless the controller allows a forced cluster rejoin. Otherwise it starts a
	 * dedicated single-thread daemon executor for this one ping and returns at once, so the caller
	 * never waits on the network.
	 */
	public void pingServer()
	{
		try
		{
			if (BridgeGateController.getInstance().isAllowForceClusterRejoin)
			{
				// send the ping asynchronously so the caller is not blocked
				ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("ServerLoadStats.pingServer"));
				executor.submit(() -> {
	            try 
	            {
 	               ArrayList<String> params = Lists.newArrayList();
	               params.add("REJOIN_CLUSTER");
	               String serverUrl = BridgeGateController.getInstance().serverUrl;
	               String statsUrl = this.getURL();
	               serverUrl = serverUrl.substring(0, serverUrl.indexOf("://") + 3) + statsUrl;
	               serverUrl += serverUrl.endsWith("/") ? "portal/gui" : "/portal/gui";
 	               // Sends the _PING command with the single parameter REJOIN_CLUSTER through the
 	               // anonymous request call.
 	               GUIServletConnection.sendAnonymousRequest(serverUrl, "_PING", params);
 	               executor.shutdown();
 	              executor.awaitTermination(5, TimeUnit.SECONDS);
	            } catch (IOException ioe) 
	            {
	               Log.debug(
	                  this.getClass(), 
	                  () -> " _PING error: " + ioe.getMessage(), ioe);
	            } catch (InterruptedException ex)
               {
                  Log.debug(
                     this.getClass(), 
                     () -> " _PING error: " + ex.getMessage(), ex);
               } finally
               {
                  if( !executor.isTerminated()) {
                     Log.debug(
                           this.getClass(), 
                           () -> " _PING executor is not terminated().");
                  }
                  // Runs on every path, so the per-ping executor's thread is released whether the
                  // ping succeeded, failed with an IOException or was interrupted.
                  executor.shutdownNow();
                  Log.debug(
                     this.getClass(), 
                     () -> " _PING calling executor shutdownNow().");                  
               }
			});

			}
		}
		catch (Exception e)
		{
		   // IOException and interruption inside the task are logged by the task itself; this
		   // catch covers reading the flag and submitting the task.
		   Log.debug(
		         this.getClass(), 
		         () -> " _PING error: " + e.getMessage());
		}
	}


}
