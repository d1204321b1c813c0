/*
 * Runs a TCP listener thread for one port. It accepts connections, sets a read timeout on each one
 * and hands it to a SocketWorker, keeping the worker in a synchronized list. The constructor
 * starts the thread, and run opens a plain or SSL server socket and loops on accept until
 * keepAlive is cleared. A list of Services registered for the port is kept free of duplicates, and
 * removing from it so that it becomes empty calls destroy, which closes the workers and the server
 * socket and removes the port's entry from the shared serverSocketMap. Lifecycle changes are
 * published as ConnectionStatsEvents on the connectionstats topic, and publish failures are only
 * logged.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.ConnectionStatsEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

public class SocketListener extends Thread {
	/**
	 * Shared map of listeners, keyed by the port as a string; destroy removes this listener's own
	 * entry, "" + port.
	 */
	ConcurrentHashMap	serverSocketMap;
	ArrayList			workflowsToExecute	= new ArrayList();
	HashMap				inputStreamsToClose	= new HashMap();
	HashMap				outputStreamsToClose= new HashMap();
	HashMap				socketsToClose		= new HashMap();
	/**
	 * Volatile so that destroy, running on another thread, and the accept loop see the same
	 * reference; destroy sets it to null after closing it.
	 */
	volatile ServerSocket		server;
	int					port;
	/**
	 * Read timeout in seconds, multiplied by 1000 before setSoTimeout, so 120 becomes 120000 ms.
	 * The constructor always overwrites this initial value.
	 */
	int timeout = 60000;
	byte[]				eodTerminator;
	/**
	 * Passed unchanged to every SocketWorker created for an accepted connection.
	 */
	boolean				keepSocketAlive		= false;
	/**
	 * Synchronized list of live workers; iterating it requires holding its lock, as destroy does,
	 * while add and remove lock internally.
	 */
	private List<SocketWorker> workers				= Collections.synchronizedList(new LinkedList<>());
	/**
	 * Cleared by destroy to end the accept loop; volatile so the listener thread sees the change.
	 */
	volatile boolean			keepAlive			= true;
	public boolean				doSSL				= false;
	public boolean				isReading			= false;
	BridgeGateController				bc = BridgeGateController.getInstance();

	/**
	 * Starts a listener on port 10000 with a 120-second read timeout; the constructor itself
	 * starts the thread.
	 */
	public static void main(String[] args) {
		new SocketListener(10000, false, "STOP.".getBytes(), new ConcurrentHashMap<>(), false,120);
	}

	public SocketListener(int port, boolean doSSL, byte[] eodTerminator,
			ConcurrentHashMap serverSocketMap, boolean keepSocketAlive, int timeout) {
		this.port = port;
		this.doSSL = doSSL;
		this.eodTerminator = eodTerminator;
		this.serverSocketMap = serverSocketMap;
		this.keepSocketAlive = keepSocketAlive;
		this.timeout = timeout;
		// start is the last step, so every field is assigned before run reads it on the new
		// thread.
		start();
	}

	@Override
	public void run() {
		try {

			// The SSL branch uses the JVM default SSL factory and the default backlog, while the
			// plain branch caps the queue of pending connections at
			// BridgeGateController.realTimeBG_MAXSockets.
			if (this.doSSL) {
				ServerSocketFactory ssocketFactory = SSLServerSocketFactory
						.getDefault();
				server = ssocketFactory.createServerSocket(port);
				Log.debug(this.getClass(), "ServerSocket (SSL) now listening on port "
						+ port);
			} else {
				server = new ServerSocket(port,BridgeGateController.realTimeBG_MAXSockets);
				Log.debug(this.getClass(), "ServerSocket UNSECURED now listening on port "
						+ port);
			}

			try {
				BridgeGateLocalEventPublisher
				.getInstance()
				.publishEvent(
						new ConnectionStatsEvent(
								ConnectionStatsEvent.LISTENING, ""
										+ port, null, null, null),
								"topic/bridgegate/connectionstats");
			} catch (Exception ex) {
				Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent LISTENING",
						ex);
			}

			// keepAlive is checked only between accepts, so a blocked accept ends only when
			// destroy closes the server socket and accept throws.
			while (keepAlive) {
				Log.debug(this.getClass(), "Waiting for a new connection");
				Socket connection = null;

				try {
					try {
						connection = this.server.accept();
						try {
							BridgeGateLocalEventPublisher
							.getInstance()
							.publishEvent(
									new ConnectionStatsEvent(
											ConnectionStatsEvent.CONNECTED, ""
													+ port, null, null,
													connection),
													"topic/bridgegate/connectionstats");
						} catch (Exception ex) {
							Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent LISTENING",
									ex);
						}

						String thisConnectionInfo = connection.getInetAddress()
								.getHostAddress();
						Log.debug(this.getClass(), "Connection accepted on "
								+ this.getPort() + " from " + thisConnectionInfo);
					} catch (SSLException e) {
						e.printStackTrace();
						return;
					}

					// timeout is in seconds; with 120, a worker's blocking read throws
					// SocketTimeoutException after 120000 ms without data.
					connection.setSoTimeout(timeout*1000);

					SocketWorker worker = SocketWorker.addWork(connection, this,
							keepSocketAlive);
					// Tracked so destroy can close the connection; workerFinished removes it when
					// the worker ends.
					workers.add(worker);
				} catch (SocketException e) {
					// Stop only when the server socket itself has been closed
					if (this.server != null && this.server.isClosed()
							&& e.getMessage().equalsIgnoreCase("Socket is closed")) {
						Log.error(this.getClass(), "Exception creating server socket. "
								+ e.getMessage());
						Log.debug(this.getClass(), "Exception creating server socket. ", e);
						return;
					}
				} catch (Throwable e) {
					Log.error(this.getClass(), "Exception creating server socket. "
							+ e.getMessage());
					Log.debug(this.getClass(), "Exception creating server socket. ", e);
				}
			}

		} catch (SocketException e) {
			// keepAlive still being set means the failure did not come from destroy, so it is
			// reported as CREATE_FAILED; after shutdown only a BindException is reported.
			if (this.keepAlive) {
				try {
					BridgeGateLocalEventPublisher
					.getInstance()
					.publishEvent(
							new ConnectionStatsEvent(
									ConnectionStatsEvent.CREATE_FAILED, ""
											+ port, e.getMessage(),
											e.getMessage(), null),
											"topic/bridgegate/connectionstats");
				} catch (Exception ex) {
					Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent LISTENING",
							ex);
				}

				Log.error(this.getClass(), "Exception creating server socket. "
						+ e.getMessage());
				Log.debug(this.getClass(), "Exception creating server socket. ", e);

			} else {
				if (e instanceof BindException) {
					try {
						BridgeGateLocalEventPublisher
						.getInstance()
						.publishEvent(
								new ConnectionStatsEvent(
										ConnectionStatsEvent.CREATE_FAILED, ""
												+ port, e.getMessage(),
												e.getMessage(), null),
												"topic/bridgegate/connectionstats");
					} catch (Exception ex) {
						Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent LISTENING",
								ex);
					}
				}

			}

		} catch (Throwable e) {
			// Any other failure, such as one while creating the SSL server socket, is reported as
			// CREATE_FAILED with its message as both detail fields.
			try {
				BridgeGateLocalEventPublisher
				.getInstance()
				.publishEvent(
						new ConnectionStatsEvent(
								ConnectionStatsEvent.CREATE_FAILED, ""
										+ port, e.getMessage(),
										e.getMessage(), null),
										"topic/bridgegate/connectionstats");
			} catch (Exception ex) {
				Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent LISTENING",
						ex);
			}

			Log.error(this.getClass(), "Exception creating server socket. "
					+ e.getMessage());
			Log.debug(this.getClass(), "Exception creating server socket. ", e);
		}
	}

	public ArrayList getWorkflowsToExecute() {
		return workflowsToExecute;
	}

	public void setWorkflowsToExecute(ArrayList workflowsToExecute) {
		this.workflowsToExecute = workflowsToExecute;
	}

	/**
	 * Adds svc unless an entry with the same workflow group and name is already listed, and
	 * publishes ADD_WORKFLOW only when it adds. Each listed entry's getWFGroup must be non-null,
	 * since equals is called on it.
	 */
	public void addWorkflowToExecute(Service svc) {
		boolean alreadyFound = false;
		for (int i = 0; i < this.workflowsToExecute.size(); i++) {
			Service thisSch = (Service) this.workflowsToExecute.get(i);
			if (thisSch.getWFGroup().equals(svc.getWFGroup())
					&& thisSch.getName().equals(svc.getName())) {
				alreadyFound = true;
				Log.debug(this.getClass(), "addworkflowToExecute, not adding, already found for WF: "
						+ svc.getName());
				break;
			}
		}

		if (!alreadyFound) {
			Log.debug(this.getClass(), "addworkflowToExecute, adding WF: "
					+ svc.getName());

			this.workflowsToExecute.add(svc);
			try {
				BridgeGateLocalEventPublisher
						.getInstance()
						.publishEvent(
								new ConnectionStatsEvent(
										ConnectionStatsEvent.ADD_WORKFLOW, ""
												+ port, ConnectionStats.createWfKeyFmSvc(svc),
										null, null),
								"topic/bridgegate/connectionstats");
			} catch (Exception ex) {
				Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent LISTENING",
						ex);
			}

		}
	}

	/**
	 * Removes entries matching svc's workflow group and name and publishes REMOVE_WORKFLOW for
	 * each removal.
	 */
	public void removeWorkflowToExecute(Service svc) {
		for (int i = 0; i < this.workflowsToExecute.size(); i++) {
			Service thisSch = (Service) this.workflowsToExecute.get(i);
			if (thisSch.getWFGroup().equals(svc.getWFGroup())
					&& thisSch.getName().equals(svc.getName())) {
				Log.debug(this.getClass(), "removeWorkflowToExecute, removed for WF: "
						+ svc.getName());
				this.workflowsToExecute.remove(i);

				try {
					BridgeGateLocalEventPublisher
							.getInstance()
							.publishEvent(
									new ConnectionStatsEvent(
											ConnectionStatsEvent.REMOVE_WORKFLOW, ""
													+ port, ConnectionStats.createWfKeyFmSvc(svc),
											null, null),
									"topic/bridgegate/connectionstats");
				} catch (Exception ex) {
					Log.debug(this.getClass(),
							"Error publishing ConnectionStatsEvent REMOVE_WORKFLOW", ex);
				}

			}
		}

		// Checked even when nothing matched, so an empty list always tears down the listener, its
		// workers and its server socket.
		if (this.workflowsToExecute.size() == 0) {
			destroy();
		}

	}

	public void destroy() {
		Log.debug(this.getClass(), "request to destroy, killing myself (port: "
				+ this.port + ")");

		try {
			// Cleared first so that when closing the server socket makes accept throw, the loop in
			// run exits instead of accepting again.
			this.keepAlive = false;

			// Holding the list's own lock keeps workerFinished and run from changing it
			// mid-iteration; each worker is removed from the list before its connection is closed.
			synchronized (this.workers) {
				for (Iterator<SocketWorker> iter = this.workers.iterator(); iter.hasNext();) {
					SocketWorker worker = iter.next();
					iter.remove();
					worker.serviceShutdown = true;
					try {
						// With lingering off, close returns at once without waiting for unsent
						// data; a failure here is ignored so close still runs.
						worker.connection.setSoLinger(false, 0);
					} catch (IOException ex) {
					}

					try {
						worker.connection.close();
					} catch (IOException ex) {
						Log.debug(this.getClass(), "Error closing existing connection after service disabled:\n"+ex);
					}
				}
			}

			if (this.server != null) {
				// Closing makes a blocked accept in run throw, and because keepAlive is already
				// false the accept loop then ends.
				server.close();
				server = null;
			}

			Log.debug(this.getClass(), "serverSocketMap BEFORE removal: "
					+ this.serverSocketMap);
			// Keys are the port as a string, so removing "" + port drops only this listener's
			// entry.
			this.serverSocketMap.remove(""+port);
			Log.debug(this.getClass(), "serverSocketMap AFTER removal: "
					+ this.serverSocketMap);

		} catch (Throwable e) {
			Log.error(this.getClass(), "Exception destroying server socket. "
					+ e.getMessage());
			Log.debug(this.getClass(), "Exception destroying server socket. ", e);
		}

		try {
			// STOPPED_LISTENING is published even when the teardown above threw.
			BridgeGateLocalEventPublisher
					.getInstance()
					.publishEvent(
							new ConnectionStatsEvent(
									ConnectionStatsEvent.STOPPED_LISTENING, ""
											+ port, null, null,
									null),
							"topic/bridgegate/connectionstats");
		} catch (Exception ex) {
			Log.debug(this.getClass(), "Error publishing ConnectionStatsEvent STOPPED_LISTENING",
					ex);
		}

	}

	private Service getRTPFromWorkflow(Workflow wf) {
		Service service = wf.getService();
		return service;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ServerSocket getServer() {
		return server;
	}

	public void setServer(ServerSocket server) {
		this.server = server;
	}

	/**
	 * Drops a finished worker so destroy no longer closes its connection; the synchronized list
	 * locks this removal itself.
	 */
	void workerFinished(SocketWorker worker) {
		this.workers.remove(worker);
	}
}
