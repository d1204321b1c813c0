package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Reads the messages of one accepted connection of a SocketListener: each message ends at the
 * listener's end-of-data terminator (or when the peer closes), is stored as a file and handed to
 * the real-time manager for every service of the port. With keep-alive the connection stays open
 * for further messages.
 */
public class SocketWorker extends Thread
{
	Socket connection;
	volatile boolean serviceShutdown = false;
	private final SocketListener listener;
	private final boolean keepAlive;

	private SocketWorker(Socket connection, SocketListener listener, boolean keepAlive)
	{
		super("SocketWorker[" + listener.getPort() + "]");
		this.connection = connection;
		this.listener = listener;
		this.keepAlive = keepAlive;
	}

	/** starts a worker for the connection */
	public static SocketWorker addWork(Socket connection, SocketListener listener, boolean keepAlive)
	{
		SocketWorker w = new SocketWorker(connection, listener, keepAlive);
		w.start();
		return w;
	}

	/** the next message, without its terminator; null at the end of the stream with nothing read */
	static byte[] readMessage(InputStream in, byte[] eod) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads one byte at a time so that nothing past the terminator is consumed; with
		// keep-alive, the next message starts right after it.
		for (int b; (b = in.read()) >= 0;)
		{
			bos.write(b);
			// After every byte the tail is compared with the terminator. For example, with a
			// 2-byte terminator and 5 bytes read, bytes 3 and 4 are checked.
			if (eod != null && eod.length > 0 && bos.size() >= eod.length)
			{
				byte[] d = bos.toByteArray();
				boolean end = true;
				for (int i = 0; i < eod.length && end; i++)
					end = d[d.length - eod.length + i] == eod[i];
				if (end)
					return java.util.Arrays.copyOf(d, d.length - eod.length);
			}
		}
		// A stream that ends in the middle of a message still yields the bytes read, without a
		// terminator. Only an end with nothing read gives null, which ends the loop in run.
		return bos.size() == 0 ? null : bos.toByteArray();
	}

	/** stores the message and hands it to each service of the port */
	static void dispatch(byte[] data, ArrayList services, String type) throws IOException
	{
		for (Object o : services)
		{
			Service svc = (Service) o;
			// Each service gets its own copy of the message, under the archive root in
			// account/group/workflow/name.
			File dir = new File(BridgeGateController.getInstance().getDataArchiveRootDir(), svc.getAccountName() + File.separator + svc.getWFGroup()
					+ File.separator + svc.getContainingWorkflow() + File.separator + svc.getName());
			dir.mkdirs();
			// createTempFile picks a unique name, so messages arriving together never overwrite
			// each other. The suffix is the lower-cased type, e.g. ".bridgegatesocket".
			File f = File.createTempFile("msg", "." + type.toLowerCase(), dir);
			try (FileOutputStream fo = new FileOutputStream(f))
			{
				fo.write(data);
			}
			RealTimeManager.getInstance().processEvent(type, f.getAbsolutePath(), svc);
		}
	}

	@Override
	public void run()
	{
		try
		{
			InputStream in = connection.getInputStream();
			do
			{
				byte[] data = readMessage(in, listener.eodTerminator);
				if (data == null)
					break;
				dispatch(data, listener.getWorkflowsToExecute(), "BridgeGateSocket");
			}
			while (keepAlive && !serviceShutdown);
		}
		catch (Exception e)
		{
			// An exception raised while serviceShutdown is set is not logged.
			if (!serviceShutdown)
				Log.debug(getClass(), "connection on port " + listener.getPort() + " ended: " + e.getMessage());
		}
		finally
		{
			try
			{
				connection.close();
			}
			catch (IOException ignore)
			{
			}
			// Runs on every exit path, so the listener hears that the worker finished even after
			// an error.
			listener.workerFinished(this);
		}
	}
}
