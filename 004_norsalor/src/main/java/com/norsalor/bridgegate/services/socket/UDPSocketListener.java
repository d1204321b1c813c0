package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.util.log.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages the client communication threads that listen to a port for data from
 * a client.
 * <p/>
 * For any one port, we MUST have one of these objects.
 */
public class UDPSocketListener extends Thread {
    /**
     * Map of all the listeners.
     */
    ConcurrentMap<String, UDPSocketListener> serverSocketMap;

    /**
     * Services that we need to execute.
     */
    ArrayList<Service> workflowsToExecute = new ArrayList<Service>();

    /**
     * Reference to the server socket.
     */
    volatile DatagramSocket server;

    /**
     * Reference to the port for this listener.
     */
    int port;

    /**
     * Time in MS that the connection will be considered dead after.
     * Default timeout is 60s.
     */
    int timeout = 60 * 1000;

    /**
     * Do we keep the existing socket alive.
     */
    boolean keepSocketAlive = false;

    /**
     * Manages that worker threads that handle each new client connection.
     */
    private List<UDPSocketWorker> workers = Collections.synchronizedList(new LinkedList<UDPSocketWorker>());

    /**
     * Keep myself alive or not. If not, destroy event happened
     */
    volatile boolean keepAlive = true;

    /**
     * Max size of the packet to read
     */
    int maxSize = 256;

    /**
     * defaults to 256
     */
    public static final int DEFAULT_MAX_SIZE = 256;

    /**
     * Are we reading on the socket currently? Default to no (we could be waiting for a process to
     * be kicked off thus causing us to unreachable)
     */
    public boolean isReading = false;

    /**
     * Is this a local socket or not (defaults to true)
     */
    public boolean isLocalSocket = true;

    /**
     * BridgeGateController object
     */
    BridgeGateController bc = BridgeGateController.getInstance();

    /**
     * Constructor. This spawns a new WorkerThread for the connection and manages it.
     *
     * @param ip               Ip of the supplier host
     * @param port             Port number of the client we are going to open a connection to
     * @param maxPacketSize    The Max size of the packet to receive
     * @param serverSocketMap  The listener map that we can remove ourselves from if needed
     * @param keepSocketAlive  Whether this socket remains alive or not
     * @param timeout          Time in MS for a client to be considered dead
     * @param isLocal          Determines whether this socket is local or not and thus
     *                         certain functionality is allowed to be used
     */
    public UDPSocketListener(String ip, int port, int maxPacketSize, ConcurrentMap<String, UDPSocketListener> serverSocketMap,
                             boolean keepSocketAlive, int timeout, boolean isLocal) {
        // set the port
        this.port = port;
        maxSize = maxPacketSize;
        this.keepSocketAlive = keepSocketAlive;
        this.timeout = timeout;
        this.isLocalSocket = isLocal;
        this.serverSocketMap = serverSocketMap;

        try {
            server = null;

            // A blank IP or "localhost" binds on the given port and receives from any sender; any
            // other IP uses an ephemeral local port connected to that host.
            if ("".equals(ip) || "localhost".equalsIgnoreCase(ip)) {
                server = new DatagramSocket(port);
            } else {
                server = new DatagramSocket();

                // keep the packet size within the allowed range
                if (maxSize <= 0) {
                    maxSize = DEFAULT_MAX_SIZE;
                } else if (maxSize > Integer.parseInt("65525")) {
                    maxSize = Integer.parseInt("65525");
                }

                // The first datagram is all zeros of maxSize bytes, e.g. 256 zero bytes by
                // default.
                byte[] msg = new byte[maxSize];
                InetAddress destination = InetAddress.getByName(ip);

                // Create a datagram to send.
                DatagramPacket datagram = new DatagramPacket(msg, msg.length, destination, port);

                // After connect, the socket only exchanges datagrams with destination:port.
                server.connect(destination, port);

                // Send the datagram through the socket.
                server.send(datagram);
            }

            // Add the worker to the map to track it
            UDPSocketWorker worker = UDPSocketWorker.addWork(server, this, keepSocketAlive);

                workers.add(worker);
        } catch (Throwable e) {
            Log.error(this.getClass(), "Exception creating server socket. " + e.getMessage());
            Log.debug(this.getClass(), "Exception creating server socket. ", e);
        }
    }

    /**
     * @return the workflows to Execute
     */
    public ArrayList<Service> getWorkflowsToExecute() {
        return workflowsToExecute;
    }

    /**
     * @param workflowsToExecute the workflows to add that we will need to execute
     */
    public void setWorkflowsToExecute(ArrayList<Service> workflowsToExecute) {
        this.workflowsToExecute = workflowsToExecute;
    }

    /**
     * Adds a workflow to execute.
     */
    public void addWorkflowToExecute(Service svc) {
        // make sure this schedule is already not listed in our list
        boolean alreadyFound = false;
        // Two services match when both WF group and name are equal; the account is not compared.
        for (int i = 0; i < workflowsToExecute.size(); i++) {
            Service thisSch = workflowsToExecute.get(i);

            if (thisSch.getWFGroup().equals(svc.getWFGroup())
                    && thisSch.getName().equals(svc.getName())) {
                alreadyFound = true;
                Log.debug(this.getClass(),
                        "addworkflowToExecute, not adding, already found for WF: "
                                + svc.getName());

                break;
            }
        }

        if (!alreadyFound) {
            Log.debug(this.getClass(), "addworkflowToExecute, adding WF: "
                    + svc.getName());

            workflowsToExecute.add(svc);
        }
    }

    /**
     * Removes a workflow to execute
     */
    public void removeWorkflowToExecute(Service svc) {
        // remove the matching schedule from our list
        for (int i = 0; i < workflowsToExecute.size(); i++) {
            Service thisSch = workflowsToExecute.get(i);

            if (thisSch.getWFGroup().equals(svc.getWFGroup())
                    && thisSch.getName().equals(svc.getName())) {
                Log.debug(this.getClass(),
                        "removeWorkflowToExecute, removed for WF: "
                                + svc.getName());

                // After a removal the index still increases, so the element that moved into slot i
                // is skipped; two adjacent matches leave one behind.
                workflowsToExecute.remove(i);
            }
        }

        // see if we have anything else to work on if not, delete ourselves
        if (workflowsToExecute.size() == 0) {
            destroy();
        }
    }

    /**
     * Called when no more workflows use this port. Shuts down the workers,
     * closes the socket and removes this listener from the map.
     */
    public void destroy() {
        Log.debug(this.getClass(),
                "request to destroy, killing myself (port: " + port + ")");

        try {
            // Cleared first so worker loops that check this flag stop taking new work.
            keepAlive = false;
            
            // The synchronized list's iterator must be used under the list lock, otherwise workers
            // finishing concurrently could cause a ConcurrentModificationException.
            synchronized (workers) {
	            Iterator<UDPSocketWorker> iter = workers.iterator();
	            // close out any existing worker communication server/client connections
	            while (iter.hasNext()) {
	                UDPSocketWorker worker = iter.next();
	                // destroy
	                iter.remove();
	                
	                // Flagged before the socket closes so the worker can tell a shutdown apart
	                // from an I/O error.
	                worker.serviceShutdown = true;
	                
	                try {
	                    // closed first: on a socket blocked in receive, disconnect waits for the
	                    // receive to end
	                    worker.connection.close();
	                    worker.connection.disconnect();
	                    
	                } catch (Exception ex) {
	                    Log.debug(this.getClass(), "Error closing existing connection after service disabled:\n" + ex);
	                }
	            }
            }

            if (server != null) {
                server.close();
                server = null;
            }

            Log.debug(this.getClass(), "udpserverSocketMap BEFORE removal: " + serverSocketMap);
            // The manager stores listeners under "ip:port", so removing by the bare port leaves
            // those entries in place.
            serverSocketMap.remove("" + port);
            Log.debug(this.getClass(), "udpserverSocketMap AFTER removal: " + serverSocketMap);
        } catch (Throwable e) {
            Log.error(this.getClass(), "Exception destroying udp server socket. " + e.getMessage());
            Log.debug(this.getClass(), "Exception destroying udp server socket. ", e);
        }
    }


    /**
     * @return the maxSize
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the server
     */
    public DatagramSocket getServer() {
        return server;
    }

    /**
     * @param server the server socket to set
     */
    public void setServer(DatagramSocket server) {
        this.server = server;
    }

    /**
     * Called by a worker when it ends so it no longer counts as active.
     */
    void workerFinished(UDPSocketWorker worker) {
        workers.remove(worker);
    }
}
