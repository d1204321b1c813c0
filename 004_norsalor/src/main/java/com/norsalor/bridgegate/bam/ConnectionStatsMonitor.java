/*
 * Tracks listening-port connection statistics, keeping one ConnectionStats entry per
 * "port~host~address" key in a concurrent map. Events on the connection-stats topic arrive from
 * the local and remote publishers at consumeEvent, which only queues them on the shared
 * ProcessEventsThread. That thread calls processEvent on the singleton, which updates, creates or
 * removes entries. A daemon scheduler is built only when the clear settings parse, and it
 * periodically clears every entry's counters. stopInstance stops the scheduler, the listeners and
 * the event thread.
 */
package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.concurrent.DaemonThreadFactory;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateLocalEventConsumer;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionStatsMonitor implements Serializable, BridgeGateRemoteEventConsumer, BridgeGateLocalEventConsumer{

	private static final long serialVersionUID = -4750305217253518630L;

	private String aliasName;
	private String hostName;
	private String hostAddress;

	/**
	 * Static and shared, so all events are applied one at a time in queue order. When the
	 * constructor runs inside Holder's initialization, the thread's own call to getInstance waits
	 * until that initialization ends.
	 */
	private static ProcessEventsThread processEventsThread = new ProcessEventsThread();

	private ScheduledExecutorService scheduledExecutorService;

	private static class Holder { public static final ConnectionStatsMonitor INSTANCE = new ConnectionStatsMonitor(); }
	/**
	 * Read and written at once from the event thread, the scheduler thread and outside callers.
	 */
	protected Map<String, ConnectionStats> statsMap = new ConcurrentHashMap<>(1);

	/**
	 * The host fields must be set before events arrive, since createLocalKey and the labels on new
	 * entries read them.
	 */
	public ConnectionStatsMonitor(){
		setAliasName(BridgeGateController.getInstance().getAliasName());
		setHostName(SystemManager.getLocalServer().getHostName());
		setHostAddress(SystemManager.getLocalServer().getHostAddress());
		processEventsThread.start();
		initScheduledExecutorService();
		registerEventListeners();
	}

	public static ConnectionStatsMonitor getInstance(){
		return Holder.INSTANCE;
	}

	/**
	 * Expects integral clear days and an "HH:MM" clear time. Example with time "02:30" and days
	 * "1": at 14:00 now is past 02:30 today, so the first clear is at 02:30 two days later, about
	 * 36.5 hours away; at 01:00 it is 02:30 tomorrow. If a setting does not parse, no scheduler is
	 * made and the field stays null.
	 */
	private void initScheduledExecutorService() {
		try {
			String clearDays = BridgeGateController.getInstance().getBAMConnMonClearDays();
			String clearTime = BridgeGateController.getInstance().getBAMConnMonClearTime();
			String[] clearTimeSplit = clearTime.split(":");

			if(TextUtil.isIntegralNumeric(clearDays) && clearTimeSplit != null
					&& clearTimeSplit.length > 1 && TextUtil.isIntegralNumeric(clearTimeSplit[0]) && TextUtil.isIntegralNumeric(clearTimeSplit[1])){

				long intialDelay = 0, intervalDelay = 0;

				Calendar now = Calendar.getInstance();
				Calendar cleardateTime = Calendar.getInstance();
				cleardateTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clearTimeSplit[0]));
				cleardateTime.set(Calendar.MINUTE, Integer.parseInt(clearTimeSplit[1]));

				if(now.after(cleardateTime)){
					cleardateTime.add(Calendar.DATE, Integer.parseInt(clearDays) + 1);
				}else{
					cleardateTime.add(Calendar.DATE, Integer.parseInt(clearDays));
				}

				cleardateTime.set(Calendar.SECOND, 0);
				cleardateTime.set(Calendar.MILLISECOND, 0);

				intialDelay = cleardateTime.getTimeInMillis() - now.getTimeInMillis();
				// One day is 86,400,000 ms, which fits in an int before the long multiply; days
				// "7" gives 604,800,000. Days "0" gives a zero delay, which scheduleWithFixedDelay
				// rejects with IllegalArgumentException; createScheduledExecutorService catches
				// and logs it.
				intervalDelay = 24 * 60 * 60 * 1000 * Long.parseLong(clearDays) ;

				createScheduledExecutorService(intialDelay, intervalDelay);

			}

		}catch(Throwable t){
			Log.debug(ConnectionStatsMonitor.class, " Exception occured in initScheduledExecutorService() "+ t.getMessage(), t);
		}
	}

	/**
	 * With a fixed delay, each wait starts when the previous clear ends. Each run catches its own
	 * failure, since an exception escaping the task would cancel every later run.
	 */
	private void createScheduledExecutorService(long intialDelay, long intervalDelay){

		try {
			scheduledExecutorService =
					Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("ConnectionStatsMonitor"));

			scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					try {
						Log.info(ConnectionStatsMonitor.class, " Clearing ConnectionStats on schedule. ");
						ConnectionStatsMonitor.getInstance().clearConnectionStats("ALL");
					} catch (Throwable t) {
						Log.debug(ConnectionStatsMonitor.class, " Exception occured while clearing ConnectionStats " + t.getMessage(), t);
					}
				}
			}, intialDelay, intervalDelay, TimeUnit.MILLISECONDS);

		}catch(Throwable t){
			Log.debug(ConnectionStatsMonitor.class, " Exception occured in initScheduledExecutorService() "+ t.getMessage(), t);
		}
	}

	/**
	 * Calling this before getInstance builds the monitor first. The event thread only sees the
	 * stop flag when its current poll returns, which can be up to 10 seconds later.
	 */
	public static void stopInstance(){
		if(getInstance().scheduledExecutorService != null) {
			getInstance().scheduledExecutorService.shutdown();
		}
		getInstance().unregisterEventListeners();
		processEventsThread.interruptThread();
		Log.info(ConnectionStatsMonitor.class, "stopIntance()");
	}

	private void registerEventListeners() {
		BridgeGateRemoteEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/connectionstats");
		BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/connectionstats");
	}

	public void unregisterEventListeners() {
		BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/connectionstats");
		BridgeGateRemoteEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/connectionstats");
	}

	/**
	 * Only queues ConnectionStatsEvent instances and ignores other types; the map work happens
	 * later on the event thread.
	 */
	@Override
	public void consumeEvent(BridgeGateEvent bge) {

		try {
			if (bge instanceof ConnectionStatsEvent)
				processEventsThread.addToQueue((ConnectionStatsEvent) bge);
		} catch (Throwable we) {
			Log.error(getClass(), we.getMessage(), we);
		}

	}


	/**
	 * When an entry exists, the type bits are tested in a fixed order and only the first match
	 * applies, so a type with both CONNECTED and READ_DATA bits only opens a connection. When no
	 * entry exists, only an ADD_PORT event from this server creates one; other events for unknown
	 * keys are dropped.
	 */
	public void processEvent(BridgeGateEvent bge) {
		try {

			if (bge instanceof ConnectionStatsEvent) {
				String _hostName;
				String _hostAddress;
				ConnectionStats stats;
				WorkflowKey _wfKey;
				String eventKey, localKey;

				ConnectionStatsEvent connectionStatsEvent = (ConnectionStatsEvent) bge;
				String port = (String) connectionStatsEvent.getData("LISTENING_PORT");
				_hostName = (String) connectionStatsEvent.getData("CLUSTER_HOST_NAME");
				_hostAddress = (String) connectionStatsEvent.getData("CLUSTER_HOST_ADDRESS");
				_wfKey = (WorkflowKey) connectionStatsEvent.getData("WFKEY");
				eventKey = createKey(port, _hostName, _hostAddress);

				stats = getConnectionStats(eventKey);
				if (stats != null) {

					if ((connectionStatsEvent.getType() & ConnectionStatsEvent.CONNECTED) != 0) {
						//Open Connection
						stats.startConnection();
						stats.incrementConnectionCount();
						stats.setStatus("COMPLIANT");
						stats.setStatusDescr("Compliant");
					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.ADD_WORKFLOW) != 0) {
						//Link workflow
						if (_wfKey != null) {
							if (!stats.getWfKeys().contains(_wfKey))
								stats.addWfKey(_wfKey);
						}
					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.REMOVE_WORKFLOW) != 0) {
						//Unlink workflow
						if (_wfKey != null) {
							if (stats.getWfKeys().contains(_wfKey))
								stats.removeWfKey(_wfKey);
						}
					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.DISCONNECTED) != 0) {
						//Close Connection
						stats.decrementConnectionCount();
						// stopConnection runs only when the count hits exactly zero, while the
						// check below uses <= 0, so a count under zero still gives WARN for a
						// keepalive port.
						if (stats.getConnectionCount() == 0)
							stats.stopConnection();

						if (stats.getConnectionCount() <= 0 && stats.isConnectionKeepalive()) {
							stats.setStatus("WARN");
							stats.setStatusDescr("Listening No Connections");
						} else {
							stats.setStatus("COMPLIANT");
							stats.setStatusDescr("Compliant");
						}

					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.LISTENING) != 0) {
						//Start Listener
						stats.startListening();
						if (stats.getConnectionCount() <= 0 && stats.isConnectionKeepalive()) {
							stats.setStatus("WARN");
							stats.setStatusDescr("Listening No Connections");
						} else {
							stats.setStatus("COMPLIANT");
							stats.setStatusDescr("Compliant");
						}
					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.INCREMENT_MESSAGE_COUNT) != 0) {
						//Process File
						stats.addMesssageCount(BigInteger.ONE);
					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.READ_DATA) != 0) {
						//Stream In
						stats.addDataSize((BigInteger) connectionStatsEvent.getData("DATA_SIZE"));
						stats.setLastReceivedTime(connectionStatsEvent.getTimestamp().getTime());
					}else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.CREATE_FAILED) != 0) {
						//Listener Failed
						stats.setStatus("ALERT");
						stats.setStatusDescr("Listener Failed");
					} else if ((connectionStatsEvent.getType() & ConnectionStatsEvent.STOPPED_LISTENING) != 0) {
						//Stop Listener
						stats.stopListening();
						if (!stats.isConnectionKeepalive()) {
							stats.setStatus("COMPLIANT");
							stats.setStatusDescr("Compliant");
						} else {
							stats.setStatus("ALERT");
							stats.setStatusDescr("Listener Closed");
						}
                        // The entry leaves the map, yet the common steps below still update this
                        // now-detached object.
                        removeConnectionStats(eventKey);
					}

				} else {
					localKey = createLocalKey(port);
					// The event's host name and address must equal this server's, so events from
					// other hosts for unseen ports never create entries.
					if ((connectionStatsEvent.getType() & ConnectionStatsEvent.ADD_PORT) != 0 && eventKey.equals(localKey))
						stats = getOrCreateConnectionStats(port, localKey);
				}

				if (stats != null) {
					// Overrides the description set above whenever the port is missing, empty or
					// starts with "%", whatever the event type.
					if (port == null || port.isEmpty() || port.startsWith("%")) {
						stats.setStatusDescr("Failed to create socket");
					}
					if (connectionStatsEvent.getData("EVENT_MESSAGE") != null) {
						stats.setEventMessage((String) connectionStatsEvent.getData("EVENT_MESSAGE"));
					} else {
						// A message is kept when the description is "Listener Failed", so the
						// failure text from CREATE_FAILED survives later events that carry no
						// message.
						if (!"Listener Failed".equals(stats.getStatusDescr())) {
							stats.setEventMessage(null);
						}
					}

					stats.updateStats(connectionStatsEvent.getDataMap());
				}
			}

		} catch (Throwable we) {
			Log.error(getClass(), we.getMessage(), we);
		}
	}

	/**
	 * Reuses an existing entry or registers a new one labeled with this server's alias and
	 * address, not the port's host. The description override is reset to null on every call, for
	 * both cases.
	 */
	public ConnectionStats getOrCreateConnectionStats(String port, String key) {

		ConnectionStats stats;
		stats = statsMap.get(key);
		if (stats == null) {
			stats = new ConnectionStats();
			stats.setListeningPort(port);
			stats.setServer(getAliasName() + " (" + hostAddress + ")");
			stats.setPortKey(key);
			statsMap.put(key, stats);
		}

		stats.setStatusDescrOverride(null);

		return stats;
	}

	public ConnectionStats getConnectionStats(String key) {
		return statsMap.get(key);
	}

	public List<ConnectionStats> getConnectionStats(){
		return new ArrayList<>(statsMap.values());
	}

	public List<ConnectionStats> getConnectionStatsForDisplay(){
        boolean isOnPrimary = BridgeGateController.getInstance().isPrimaryServer();

		List<ConnectionStats> statsList = new ArrayList<>(statsMap.values());
		for (ConnectionStats stats:statsList) {
			stats.setOnPrimary(isOnPrimary);
		}

		return new ArrayList<>(statsMap.values());
	}

	public void removeConnectionStats(String key) {
		statsMap.remove(key);
	}

	public String getAliasName() {
		return aliasName;
	}

	private void setAliasName(String _aliasName) {
		this.aliasName = _aliasName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String _hostName) {
		this.hostName = _hostName;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String _hostAddress) {
		this.hostAddress = _hostAddress;
	}

	/**
	 * Example: port "8080", host "h1" and address "a1" give "8080~h1~a1"; a null part becomes
	 * "null" in the key.
	 */
	public String createKey(String port, String _hostName, String _hostAddress) {
		return port + "~" + _hostName + "~" + _hostAddress;
	}

	public String createLocalKey(String port) {
		return port + "~" + hostName + "~" + hostAddress;
	}

	/**
	 * Counts the entries whose account equals accountName, or all entries for "ALL". For example,
	 * five entries with a maximum of four yields "alias (address)~true". A null accountName fails
	 * for each entry and gives false; an outer failure returns "".
	 */
	public String getSocketsExceedMax(String accountName){
		String retVal ="";
		try{
			boolean exceeds = false;

			List<ConnectionStats> stats = this.getConnectionStats();
			long statsCount = 0;
			for(Iterator<ConnectionStats> itr = stats.iterator(); itr.hasNext(); ){
				try {
					ConnectionStats connectionStats = itr.next();
					if((accountName.equals("ALL") || (accountName.equals(connectionStats.getAccount())))){
						statsCount ++;
					}
				}catch(Throwable th){
					Log.error(ConnectionStatsMonitor.class, th.getMessage());
				}
			}

			if(statsCount > 0 && statsCount > BridgeGateController.realTimeBG_MAXSockets)
				exceeds = true;

			retVal = getAliasName() + " ("+ hostAddress + ")" + "~" + String.valueOf(exceeds).toLowerCase();
		}catch (Throwable th){
			Log.error(ConnectionStatsMonitor.class, th.getMessage());
		}
		return retVal;
	}

	/**
	 * "ALL", in any case, clears the counters of every entry, logging each failure and moving on;
	 * any other value is used as one key. An unknown key makes the lookup null, and that failure
	 * is logged. Entries stay in the map either way.
	 */
	public void clearConnectionStats(String portkey){
		try{
			if("ALL".equalsIgnoreCase(portkey)) {
				List<ConnectionStats> stats = this.getConnectionStats();
				for (Iterator<ConnectionStats> itr = stats.iterator(); itr.hasNext(); ) {
					try {
						ConnectionStats connectionStats = itr.next();
						connectionStats.clearStats();
					} catch (Throwable th) {
						Log.error(ConnectionStatsMonitor.class, th.getMessage());
					}
				}
			}else{
				ConnectionStats connectionStats = this.getConnectionStats(portkey);
				connectionStats.clearStats();
			}
		}catch (Throwable th){
			Log.error(ConnectionStatsMonitor.class, th.getMessage());
		}
	}


}
