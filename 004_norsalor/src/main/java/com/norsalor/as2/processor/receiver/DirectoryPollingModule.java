package com.norsalor.as2.processor.receiver;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Session;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.processor.ProcessorModule;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

/**
 * Polls the outbox folder (outboxdir) every interval seconds and sends each file it finds: the
 * file becomes an AS2 message (attribute FILENAME, partnership named by the file's name up to its
 * first dot) handed to the processor's "send" action on a shared worker group. A file that fails
 * moves to errordir.
 */
public class DirectoryPollingModule implements ProcessorModule, Runnable
{
	/**
	 * One group of 4 workers is shared by every polling module. It is created on first use and
	 * dropped by closeWorkerGroup.
	 */
	private static WorkerGroup workerGroup;
	private Session session;
	private Map<String, String> parameters;

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
		if (parameters.get("outboxdir") == null)
			throw new BridgeGateAS2Exception("outboxdir is required");
	}

	public String getName() { return "DirectoryPollingModule[" + parameters.get("outboxdir") + "]"; }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }
	public boolean canHandle(String action, Message msg, Map<Object, Object> options) { return false; }
	public void handle(String action, Message msg, Map<Object, Object> options) { }

	/**
	 * Synchronized so that modules polling at the same time still create only one group.
	 */
	private static synchronized WorkerGroup group()
	{
		if (workerGroup == null)
		{
			workerGroup = new WorkerGroup(4, "AS2DirectoryPolling");
			workerGroup.start();
		}
		return workerGroup;
	}

	/** lets the queued sends finish and drops the worker group */
	public static synchronized void closeWorkerGroup()
	{
		if (workerGroup != null)
		{
			workerGroup.finishedAddingWork();
			workerGroup.close();
		}
		// Cleared in any case, so the next group() call starts a fresh group.
		workerGroup = null;
	}

	/** sends one file; it is deleted after a send, moved to errordir after a failure */
	void send(File f, String name)
	{
		AS2Message msg = new AS2Message();
		msg.setAttribute("FILENAME", name);
		// The partnership is the name up to the first dot: "ABC.edi.1" gives "ABC". A name with no
		// dot is used whole.
		msg.getPartnership().setName(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
		try
		{
			MimeBodyPart body = new MimeBodyPart();
			body.attachFile(f, parameters.get("mimetype") == null ? "application/octet-stream" : parameters.get("mimetype"), null);
			msg.setData(body);
			session.getProcessor().handle("send", msg, new HashMap<Object, Object>());
			f.delete();
		}
		catch (Exception e)
		{
			// By default errordir is an "error" folder inside the file's own folder. The poll
			// lists only files, so that folder is never picked up.
			File err = new File(parameters.get("errordir") == null ? f.getParent() + File.separator + "error" : parameters.get("errordir"));
			err.mkdirs();
			f.renameTo(new File(err, name));
		}
	}

	@Override
	public void run()
	{
		// interval is in seconds: the default "10" gives 10000 ms.
		long interval = 1000L * Long.parseLong(parameters.getOrDefault("interval", "10"));
		File dir = new File(parameters.get("outboxdir"));
		while (!Thread.currentThread().isInterrupted())
		{
			// ".sending" files are already claimed by a worker and are skipped.
			File[] files = dir.listFiles(x -> x.isFile() && !x.getName().endsWith(".sending"));
			if (files != null)
				for (final File f : files)
				{
					// Renaming claims the file, so each file is queued once even though the folder
					// is listed again every interval. If the rename fails, the file is tried again
					// on the next poll.
					File claimed = new File(f.getPath() + ".sending");
					if (f.renameTo(claimed))
						group().addWork(new IWorker()
						{
							public void execute()
							{
								// Passes the name without ".sending", so FILENAME and the
								// partnership come from the outbox name.
								send(claimed, f.getName());
							}
						});
				}
			try
			{
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
				// Catching the interrupt clears the thread's interrupted flag, so the loop must
				// end here; the while test would not see it.
				return;
			}
		}
	}
}
