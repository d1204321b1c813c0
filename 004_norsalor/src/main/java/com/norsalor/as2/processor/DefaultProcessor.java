/*
 * Hands each action to every registered module whose canHandle accepts it, and fails when none
 * does. Modules that implement Runnable run on daemon threads. startActiveModules should follow
 * the addModule calls. stopActiveModules interrupts those threads and waits for them before
 * clearing the list, so a later start creates fresh threads.
 */
package com.norsalor.as2.processor;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.Session;
import com.norsalor.as2.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The session's processor: holds its modules, hands each action to the modules that can handle
 * it, and runs the modules that run on their own (Runnable: pollers, receivers) in threads.
 */
public class DefaultProcessor implements Session.Processor, Component
{
	private Session session;
	private Map<String, String> parameters;
	private final List<ProcessorModule> modules = new ArrayList<ProcessorModule>();
	private final List<Thread> running = new ArrayList<Thread>();

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
	}

	public String getName() { return "DefaultProcessor"; }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }

	public void addModule(ProcessorModule m) { modules.add(m); }
	public List<ProcessorModule> getModules() { return modules; }

	public synchronized void startActiveModules()
	{
		for (ProcessorModule m : modules)
			if (m instanceof Runnable)
			{
				// Each thread is named after its module. Daemon threads don't keep the JVM alive.
				Thread t = new Thread((Runnable) m, m.getName());
				t.setDaemon(true);
				t.start();
				running.add(t);
			}
	}

	public synchronized void stopActiveModules()
	{
		// Every thread is interrupted before any join, so the waits overlap instead of adding up.
		// Each join waits at most 5 seconds, and a thread still running after that is dropped from
		// the list anyway.
		for (Thread t : running)
			t.interrupt();
		for (Thread t : running)
			try
			{
				t.join(5000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; the joins that follow then return at once with the
				// same exception.
				Thread.currentThread().interrupt();
			}
		running.clear();
	}

	public void handle(String action, Message msg, Map<Object, Object> options) throws BridgeGateAS2Exception
	{
		boolean handled = false;
		// Every matching module runs, in the order added, not only the first. An exception from
		// one module stops the rest.
		for (ProcessorModule m : modules)
			if (m.canHandle(action, msg, options))
			{
				m.handle(action, msg, options);
				handled = true;
			}
		if (!handled)
			throw new BridgeGateAS2Exception("No module handles " + action);
	}
}
