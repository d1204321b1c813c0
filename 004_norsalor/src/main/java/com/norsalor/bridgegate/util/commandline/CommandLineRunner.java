/*
 * Runs a command either in this JVM through CommandLineRunnable or by way of a separate proxy,
 * chosen by the controller's command-line-proxy flag. The proxy path calls startProxyServer if
 * isRunning reports false, then connects to the proxy port on the loopback address. It writes the
 * specification as a serialized object and reads back a CommandLineStatus, limiting which classes
 * deserialization accepts. Any connection, write or read failure makes it run the command
 * in-process instead.
 */
package com.norsalor.bridgegate.util.commandline;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CommandLineRunner
{
	/**
	 * Run the command on the local JVM
	 * @param specs The CommandLineSpecification object
	 * @return A CommandLineStatus object representing the results
	 */
	private CommandLineStatus runLocal (CommandLineSpecification specs)
	{
		// call() runs on the caller's thread, so this blocks until the process ends or its timeout
		// in the specification expires.
		CommandLineStatus status = new CommandLineRunnable(specs).call();
		return status;
	}
	
	@SuppressWarnings("boxing")
	public CommandLineStatus run (CommandLineSpecification specs)
	{
		CommandLineStatus status = null;
		
		if (BridgeGateController.getInstance().isCommandLineProxyEnabled())
		{
			Log.debug(this.getClass(), "Running command " + specs.toString() + " using proxy");
			status = runRemote(specs);
		}
		else
		{
			Log.debug(this.getClass(), "Running command " + specs.toString() + " internally");
			status = runLocal(specs);
		}
		return status;
	}
	
	/**
	 * Run the command via the Proxy
	 * @param specs The CommandLineSpecification object
	 * @return A CommandLineStatus object representing the results
	 */
	private CommandLineStatus runRemote (CommandLineSpecification specs)
	{
		CommandLineStatus status = new CommandLineStatus();
		boolean retry = false;

		// Ensure the proxy is actually running
		if (!CommandLineProxy.isRunning())
		{
			CommandLineProxy.startProxyServer();
		}
		
		// Get the request IOStreams and write the CommandLineSpecification
		try
		{
			// The loopback address keeps the connection on this host; only the port comes from the
			// controller.
			Socket connection = new Socket(InetAddress.getLoopbackAddress(), BridgeGateController.getInstance().getCommandLineProxyPort());
			ObjectOutputStream outStream = new ObjectOutputStream(connection.getOutputStream());
			ObjectInputStream inStream = new ObjectInputStream(connection.getInputStream());
			// Only classes in this package, java.lang and java.util are accepted; the trailing !*
			// rejects every other class during readObject.
			inStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"com.norsalor.bridgegate.util.commandline.*;java.lang.*;java.util.*;!*"));

			outStream.writeObject(specs);
			// Blocks until the proxy sends a status back.
			status = (CommandLineStatus) inStream.readObject();
			connection.close();
		}
		catch (UnknownHostException e)
		{
			status.getErrorMessages().add("Could not identify local host");
			retry = true;
		}
		catch (IOException e)
		{
			status.getErrorMessages().add("There was a problem communicating with the CommandLineProxy: " + e.getMessage());
			retry = true;
		}
		catch (ClassNotFoundException e)
		{
			status.getErrorMessages().add("There was a problem running the command: " + e.getMessage());
			retry = true;
		}
		// All three catch blocks set retry, so a failure to resolve the host, do socket I/O or
		// resolve a class each leads to local execution.
		if (retry)
		{
			status.getStatusMessages().add("Could not communicate with the proxy process -- running the command in-process");
			status = runLocal(specs);
		}
		return status;
	}

}
