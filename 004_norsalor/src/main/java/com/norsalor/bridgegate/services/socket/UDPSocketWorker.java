package com.norsalor.bridgegate.services.socket;

import com.norsalor.util.log.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Receives the datagrams of a UDPSocketListener's socket: each datagram is a message, stored and
 * handed to the real-time manager for every service of the port. Without keep-alive it ends after
 * the first datagram.
 */
public class UDPSocketWorker extends Thread
{
	DatagramSocket connection;
	volatile boolean serviceShutdown = false;
	private final UDPSocketListener listener;
	private final boolean keepAlive;

	private UDPSocketWorker(DatagramSocket connection, UDPSocketListener listener, boolean keepAlive)
	{
		super("UDPSocketWorker[" + listener.getPort() + "]");
		this.connection = connection;
		this.listener = listener;
		this.keepAlive = keepAlive;
	}

	public static UDPSocketWorker addWork(DatagramSocket connection, UDPSocketListener listener, boolean keepAlive)
	{
		UDPSocketWorker w = new UDPSocketWorker(connection, listener, keepAlive);
		w.start();
		return w;
	}

	@Override
	public void run()
	{
		try
		{
			do
			{
				// The buffer holds at least one byte even when the maximum size is zero or
				// negative. A datagram longer than the buffer is cut to its length.
				DatagramPacket p = new DatagramPacket(new byte[Math.max(1, listener.getMaxSize())], Math.max(1, listener.getMaxSize()));
				connection.receive(p);
				// Only the received bytes, from offset to offset + length, are passed on. A fresh
				// buffer is made for each datagram.
				SocketWorker.dispatch(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()),
						listener.getWorkflowsToExecute(), "BridgeGateUDP");
			}
			while (keepAlive && !serviceShutdown);
		}
		catch (Exception e)
		{
			if (!serviceShutdown)
				Log.debug(getClass(), "datagram socket on port " + listener.getPort() + " ended: " + e.getMessage());
		}
		finally
		{
			// The datagram socket is not closed here.
			listener.workerFinished(this);
		}
	}
}
