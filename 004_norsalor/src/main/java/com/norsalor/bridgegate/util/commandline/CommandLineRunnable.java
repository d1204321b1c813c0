package com.norsalor.bridgegate.util.commandline;

import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.OutStreamReader;
import com.norsalor.bridgegate.adapter.StdInFeeder;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class runs a CommandLineSpecification object, returning a CommandLineStatus object with the results
 */
public class CommandLineRunnable implements Callable<CommandLineStatus> 
{
	/**
	 * Constructor for the CommandLineRunnable class
	 * @param specs CommandLineSpecification object
	 */
	public CommandLineRunnable (CommandLineSpecification specs) 
	{
		this.specs = specs;
	}

	
	// //////////////////////////////////////////////
	// Instance Data Members
	// //////////////////////////////////////////////
	/**
	 * This is the current CommandLineSpecification
	 */
	private CommandLineSpecification specs = null;



	// //////////////////////////////////////////////
	// Overrides / Implements
	// //////////////////////////////////////////////
	@Override
	public CommandLineStatus call() 
	{
		// Status Data
		CommandLineStatus status = new CommandLineStatus();
		List <String> msg  = new ArrayList <String>();
		List <String> err  = new ArrayList <String>();
		
		// Interim data
		ProcessCallable procCallable = null;
		OutStreamReader stdErrReader = null;
		OutStreamReader stdOutReader = null;
		StdInFeeder     stdInFeeder  = null;
		int statusResult = -1;
		// One single-thread executor per call; it only runs the process when a timeout is set, and
		// it is shut down in the finally block either way.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try
		{	// Run the process
			procCallable = new ProcessCallable(specs);
			long timeout = specs.getTimeOut();
			// A timeout of zero or less means no limit, so the process runs on the calling thread
			// and may block for as long as it runs.
			if (timeout > 0)
			{
				TimeLimiter limiter = SimpleTimeLimiter.create(executor);
				try
				{
					// The timeout is in seconds; a timeout of 30 lets the process, its stream
					// readers and the wait for exit take up to 30 seconds together.
					statusResult = limiter.callWithTimeout(procCallable, timeout, TimeUnit.SECONDS);
				}
				catch (TimeoutException|UncheckedTimeoutException ex)
				{
					if (procCallable.getProc() != null)
					{
						try
						{
							// The process handle is only set once start() has returned, so a
							// timeout before that leaves nothing to destroy.
							procCallable.getProc().destroy();
						}
						catch (Throwable th)
						{
							th.printStackTrace();
						}
					}
					// On a timeout, -1 is reported as the result, the same value used when no exit
					// code was obtained.
					statusResult = -1;
					msg.add("CommandLinePlugin Terminated due to Exceeding the timeout limit of " + timeout + " seconds");
					status.setProcessErrors("CommandLinePlugin Terminated due to Exceeding the timeout limit of " + timeout + " seconds");
				}
			}
			else
			{
				statusResult = procCallable.call();
			}
			// Reached after a normal exit and after a timeout alike, so a timed-out run still
			// reports "Return Code: -1".
			status.setResult(statusResult);
			msg.add("CommandLinePlugin Return Code: " + statusResult);
			stdErrReader = procCallable.getStdErrReader();
			stdOutReader = procCallable.getStdOutReader();
			stdInFeeder = procCallable.getStdInFeeder();
			
			// Read the StdInFeeder exception, if any
			if ( (stdInFeeder != null) &&
			     (stdInFeeder.getCaughtException() != null)
			   )
			{
				// A stdin write that fails because the process closed its end is recorded as a
				// status message, not an error, since the process may stop reading before all
				// input is sent.
				if ( ( stdInFeeder.getCaughtException().getMessage().contains("pipe is being closed") )
				   )
				{
					msg.add("CommandLinePlugin Exception: " + stdInFeeder.getCaughtException());
				}
				else
				{
					err.add("CommandLinePlugin Exception: " + stdInFeeder.getCaughtException());
				}
			}
			
			// Read the OutStreamReader exception, if any
			if ( stdOutReader.getCaughtException() != null )
			{
				if (stdOutReader.getCaughtException().getMessage().contains("pipe is being closed") )
				{
					msg.add("CommandLinePlugin Exception: " + stdOutReader.getCaughtException());
				}
				else
				{
					err.add("CommandLinePlugin Exception: " + stdOutReader.getCaughtException());
				}
			}
			
			// Read the StdErrReader exception, if any
			if ( stdErrReader.getCaughtException() != null )
			{
				if (stdErrReader.getCaughtException().getMessage().contains("pipe is being closed") )
				{
					msg.add("CommandLinePlugin Exception: " + stdErrReader.getCaughtException());
				}
				else
				{
					err.add("CommandLinePlugin Exception: " + stdErrReader.getCaughtException());
				}
			}

			// Read the outStreamReader
			if (specs.getOutboundFile() == null)
			{
				status.setProcessOutput(stdOutReader.getOutString());
			}
			
			// Read the standard error
			if ( (status.getResult() != 0) &&
				 (stdErrReader.getOutString().length() > 0)
				)
			{
				status.setProcessErrors(stdErrReader.getOutString());
			}
			else if (stdErrReader.getOutString().length() > 0)
			{
				msg.add(LocalizedText.encodeKey("_STDERR_") + stdErrReader.getOutString());
			}
		}
		catch (Exception e)
		{
			// Exceptions with no message fall back to the exception's simple class name, so the
			// error list never gets an entry with empty detail.
			String message = ( (e == null) || (e.getMessage() == null) )
					         ? ""
					         : e.getMessage();
			if (!message.isEmpty())
			{
				if (e.getMessage().contains("pipe is being closed"))
				{
					msg.add("CommandLinePlugin Exception: " + e.getMessage());
				}
				else
				{
					err.add("CommandLinePlugin Exception: " + e.getMessage());
				}
			}
			else
			{
				message = ( (e == null) || (e.getClass() == null) )
						  ? "Unknown Exception"
						  : e.getClass().getSimpleName();
				err.add("CommandLinePlugin Exception: " + message);
			}
			// statusResult keeps whatever value it held when the exception was thrown, which is -1
			// if the process never returned.
			status.setResult(statusResult);
			// This may overwrite the timeout text set earlier with the exception message, which
			// can be empty.
			status.setProcessErrors(message);
		}
		finally
		{
			executor.shutdown();
		}
		
		// Cleanup
		status.setErrorMessages(err);
		status.setStatusMessages(msg);
		// Cleanup runs after the status is built, so nothing read from the readers is lost; it
		// only drops references and does not stop any thread.
		if (procCallable != null)
		{
			procCallable.cleanup();
			procCallable = null;
		}
		stdErrReader = null;
		stdOutReader = null;
		stdInFeeder = null;
		return status;
	}

	
	/**
	 * Runs one process, feeds stdin from the specification's stream data, and collects stdout and
	 * stderr on separate threads.
	 */
	class ProcessCallable implements Callable <Integer>
	{
		public ProcessCallable (CommandLineSpecification theSpecs)
		{
			specs = theSpecs;
		}

		@Override
		public Integer call() throws Exception 
		{
			procBuilder = new ProcessBuilder(specs.getCmd());
		    Log.debug(this.getClass(), "Starting execution of " + specs.toString());
			proc = procBuilder.start();

			// Start the StdInFeeder class -- which will read the stream and send it to stdin for the process
			if (specs.getStreamData() != null)
			{
				// Stdin is fed on its own thread so that a process filling its stdout pipe cannot
				// block the write, and the write cannot block the reads.
				stdInFeeder = new StdInFeeder(new DataStream(new StringBuffer(specs.getStreamData())), proc.getOutputStream());
				stdInFeeder.start();
			}

			// Start the OutStreamReader that reads the data from stdout 
			InputStream stdErr = new BufferedInputStream(proc.getErrorStream());
			// Stdout and stderr are drained at the same time; reading one to its end first could
			// deadlock once the other's pipe buffer fills.
			InputStream stdOut = new BufferedInputStream(proc.getInputStream());
			if (specs.getOutboundFile() == null)
			{
				stdOutReader = new OutStreamReader(stdOut, specs.getEncoding(), null);
			}
			else
			{
				stdOutReader = new OutStreamReader(stdOut, specs.getEncoding(), new File(specs.getOutboundFile()));
			}
			stdOutReader.start();

			// Start the OutStreamReader that reads the data from stderr 
			stdErrReader = new OutStreamReader(stdErr, specs.getEncoding(), null);
			stdErrReader.start();

			// do a join so we wait for the threads to complete
			stdOutReader .join();
			// Both streams are fully read before waitFor(), so the exit code is only returned once
			// all output has been captured.
			stdErrReader.join();

			// wait for the process to complete
			exitVal = proc.waitFor();
		    Log.debug(this.getClass(), "Execution of " + specs.toString() + " complete");
			return exitVal;
		}
		
		/**
		 * Only clears references; the process and stream threads are neither destroyed nor joined
		 * here.
		 */
		private void cleanup()
		{
			try
			{
				if (this.getStdErrReader() != null)
				{
					this.setStdErrReader(null);
				}
				if (this.getStdInFeeder() != null)
				{
					this.setStdInFeeder((null));
				}
				if (this.getStdOutReader() != null)
				{
					this.setStdOutReader(null);
				}
				if (this.getProc() != null)
				{
					this.setProc(null);
				}
				if (this.getProcBuilder() != null) 
				{
					this.setProcBuilder(null);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Getter for procBuilder
		 * @return the procBuilder
		 */
		public ProcessBuilder getProcBuilder()
		{
			return procBuilder;
		}

		/**
		 * Setter for procBuilder
		 * @param procBuilder the procBuilder to set
		 */
		public void setProcBuilder(ProcessBuilder procBuilder)
		{
			this.procBuilder = procBuilder;
		}

		/**
		 * Getter for proc
		 * @return the proc
		 */
		public Process getProc()
		{
			return proc;
		}

		/**
		 * Setter for proc
		 * @param proc the proc to set
		 */
		public void setProc(Process proc)
		{
			this.proc = proc;
		}

		/**
		 * Getter for stdErrReader
		 * @return the stdErrReader
		 */
		public OutStreamReader getStdErrReader()
		{
			return stdErrReader;
		}

		/**
		 * Setter for stdErrReader
		 * @param stdErrReader the stdErrReader to set
		 */
		public void setStdErrReader(OutStreamReader stdErrReader)
		{
			this.stdErrReader = stdErrReader;
		}

		/**
		 * Getter for stdOutReader
		 * @return the stdOutReader
		 */
		public OutStreamReader getStdOutReader()
		{
			return stdOutReader;
		}

		/**
		 * Setter for stdOutReader
		 * @param stdOutReader the stdOutReader to set
		 */
		public void setStdOutReader(OutStreamReader stdOutReader)
		{
			this.stdOutReader = stdOutReader;
		}

		/**
		 * Getter for specs
		 * @return the specs
		 */
		public CommandLineSpecification getSpecs()
		{
			return specs;
		}

		/**
		 * Setter for specs
		 * @param specs the specs to set
		 */
		public void setSpecs(CommandLineSpecification specs)
		{
			this.specs = specs;
		}

		/**
		 * Getter for stdInFeeder
		 * @return the stdInFeeder
		 */
		public StdInFeeder getStdInFeeder()
		{
			return stdInFeeder;
		}

		/**
		 * Setter for stdInFeeder
		 * @param stdInFeeder the stdInFeeder to set
		 */
		public void setStdInFeeder(StdInFeeder stdInFeeder)
		{
			this.stdInFeeder = stdInFeeder;
		}

		/**
		 * Getter for exitVal
		 * @return the exitVal
		 */
		public int getExitVal()
		{
			return exitVal;
		}

		/**
		 * Setter for exitVal
		 * @param exitVal the exitVal to set
		 */
		public void setExitVal(int exitVal)
		{
			this.exitVal = exitVal;
		}

		private ProcessBuilder procBuilder;
		private Process  proc;
		private OutStreamReader stdErrReader;
		private OutStreamReader stdOutReader;
		private CommandLineSpecification specs;
		private StdInFeeder stdInFeeder;
		/**
		 * -1 until waitFor() returns an exit code.
		 */
		private int exitVal = -1;
		

	}


}
