package com.norsalor.as2.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AS2 console: reads a command line from the input, runs the registered command of its first
 * word with the other words as arguments and writes the answer. "exit" ends it; so does the end
 * of the input or terminate().
 */
public class StreamCommandProcessor
{
	private final InputStream in;
	private final PrintStream out;
	private BufferedReader reader;
	private final Map<String, CommandRegistry.Command> commands = new LinkedHashMap<String, CommandRegistry.Command>();
	private volatile boolean terminated = false;

	public StreamCommandProcessor(InputStream in, OutputStream out)
	{
		this.in = in;
		// Autoflush makes each answer appear at once.
		this.out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
	}

	public void init() throws com.norsalor.as2.BridgeGateAS2Exception
	{
		// processCommand needs init to have made the reader first.
		reader = new BufferedReader(new InputStreamReader(in));
		terminated = false;
	}

	public void deInit() throws com.norsalor.as2.BridgeGateAS2Exception
	{
		terminated = true;
	}

	public void addCommands(CommandRegistry reg)
	{
		if (reg != null)
			commands.putAll(reg.getCommands());
	}

	public boolean isTerminated() { return terminated; }
	public void terminate() { terminated = true; }

	/** runs one command line; the end of the input terminates */
	public void processCommand() throws IOException
	{
		String line = reader.readLine();
		if (line == null)
		{
			terminated = true;
			return;
		}
		// Trimming first keeps leading spaces from giving an empty first word; a blank line yields
		// one empty word, ignored below.
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty())
			return;
		if ("exit".equalsIgnoreCase(words[0]))
		{
			terminated = true;
			return;
		}
		// Matched in lower case, so "Partnerships" and "partnerships" run the same command.
		CommandRegistry.Command c = commands.get(words[0].toLowerCase());
		if (c == null)
		{
			out.println("Unknown command: " + words[0]);
			return;
		}
		try
		{
			// A command's exception is printed instead of thrown, so the console keeps running.
			out.println(c.execute(java.util.Arrays.copyOfRange(words, 1, words.length)));
		}
		catch (Exception e)
		{
			out.println("Error: " + e.getMessage());
		}
	}
}
