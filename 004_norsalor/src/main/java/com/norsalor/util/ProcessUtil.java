/*
 * Runs one command line through an interpreter chosen from the os.arch and os.name properties.
 * Output is appended to a log file when that file can be prepared. The JVM is then ended with
 * status 0.
 */
package com.norsalor.util;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;

public class ProcessUtil
{
	public static void runSystemCommand(String command)
	{
		// A null or empty command is only logged, and nothing runs.
		if (command == null || command.length() <= 0)
		{
			Log.println(ProcessUtil.class, LocalizedText.getLocalizedString("FRG_RUN_LOCAL_COMMAND_") + command);
			return;
		}

		try
		{
			String osArch = System.getProperty("os.arch");
			String osName = System.getProperty("os.name");

			String cmd = "";
			// If either system property is missing, nothing runs and the JVM keeps going.
			if (osArch != null && osName != null)
			{
				// x86 "Windows 95" uses command.com, any other x86 Windows uses cmd.exe, and every
				// other system runs the command as given.
				if (osArch.equals("x86") && osName.equals("Windows 95"))
				{
					cmd = "command.com /C " + command;
				}
				else if (osArch.equals("x86") && osName.indexOf("Windows") > -1)
				{
					cmd = "cmd.exe /C " + command;
				}
				else
				{
					cmd = "" + command;
				}

				Log.println(ProcessUtil.class, LocalizedText.getLocalizedString("FRG_RUN_LOCAL_COMMAND_") + cmd);

				String path    = FileUtil.prefixFile("/logs/runcommand.log", 4);
				File logFile = new File(path);
				File dir = logFile.getParentFile();

				Runtime rt = Runtime.getRuntime();

				try
				{
					if (dir != null && !dir.exists()){
						dir.mkdirs();
					}

					if (!logFile.exists()){
						logFile.createNewFile();
					}
					// Outside Windows, /bin/sh -c interprets the ">>" redirection. On Windows,
					// Runtime.exec splits the string on whitespace and cmd /C handles the
					// redirection.
					if (osName.indexOf("Windows") < 0)
					{
						rt.exec(new String[] {"/bin/sh", "-c", cmd + " >> " + logFile.getAbsolutePath()});
					}
					else
					{
						rt.exec(cmd + " >> " + logFile.getAbsolutePath());
					}
				}
				catch (Exception ex)
				{
					// preparing the log file or running with it failed, just run the command on its own
					rt.exec(cmd);
				}


				// exit the JVM once the command has been started
				rt.exit(0);
			}
		}
		catch (Exception e)
		{
			// Reached also when the fallback exec throws; in that case exit is not called.
			Log.exception(ProcessUtil.class, e);
		}

		return;
	}
}
