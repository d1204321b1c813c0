package com.norsalor.as2.app;

import java.util.Map;

/**
 * The commands of the AS2 console by name; a command takes its arguments and returns its answer.
 */
public interface CommandRegistry
{
	interface Command
	{
		String execute(String[] args) throws Exception;
	}

	/**
	 * StreamCommandProcessor looks names up in lower case, so only lower-case keys can be reached.
	 */
	Map<String, Command> getCommands();
}
