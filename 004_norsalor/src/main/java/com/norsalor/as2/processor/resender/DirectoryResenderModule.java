/*
 * Parks a message handed over with the resend action as a serialized file in resenddir, and a
 * polling thread sends it again once it is due. handle writes three objects (attributes,
 * partnership name, raw data bytes), and resend reads them back in that same order. The due time
 * in milliseconds leads the file name, so run decides from the name alone. Because the attributes
 * are stored too, a counter such as RESEND_COUNT survives the round trip.
 */
package com.norsalor.as2.processor.resender;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.WrappedException;
import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.processor.BaseProcessorModule;
import com.norsalor.as2.processor.sender.AS2SenderModule;
import com.norsalor.as2.util.AS2Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

/**
 * Keeps a message that could not reach its partner ("resend") in resenddir, and sends it again
 * once resenddelay seconds have passed; a file it can't read moves to errordir.
 */
public class DirectoryResenderModule extends BaseProcessorModule implements Runnable
{
	public boolean canHandle(String action, Message msg, Map<Object, Object> options)
	{
		return AS2SenderModule.DO_RESEND.equals(action) && msg instanceof AS2Message;
	}

	public void handle(String action, Message msg, Map<Object, Object> options) throws BridgeGateAS2Exception
	{
		File dir = new File(param("resenddir", ""));
		dir.mkdirs();
		// Due time in epoch milliseconds: with the default delay of 600 s and a clock at 5000 ms,
		// it is 605000.
		long due = System.currentTimeMillis() + 1000L * Long.parseLong(param("resenddelay", "600"));
		// Characters not allowed in file names become underscores, so key a:b due at 605000 is
		// stored as 605000-a_b. A message with no key gives 605000-null.
		File f = new File(dir, due + "-" + String.valueOf(AS2SenderModule.fileKey(msg)).replaceAll("[\\\\/:*?\"<>|]", "_"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f)))
		{
			AS2Message m = (AS2Message) msg;
			out.writeObject(m.getAttributes());
			out.writeObject(m.getPartnership().getName());
			out.writeObject(AS2Util.toBytes(m.getData()));
		}
		catch (java.io.IOException e)
		{
			throw new WrappedException(e);
		}
		LogManager.getLogManager().log(Level.FINE, "Resending " + AS2SenderModule.fileKey(msg) + " in " + param("resenddelay", "600") + " s");
	}

	@SuppressWarnings("unchecked")
	private void resend(File f)
	{
		AS2Message m = new AS2Message();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
		{
			m.getAttributes().putAll((Map<String, String>) in.readObject());
			m.getPartnership().setName((String) in.readObject());
			m.setData(new MimeBodyPart(new java.io.ByteArrayInputStream((byte[]) in.readObject())));
		}
		catch (Exception e)
		{
			File err = new File(param("errordir", f.getParent() + File.separator + "error"));
			err.mkdirs();
			f.renameTo(new File(err, f.getName()));
			return;
		}
		// The file is removed before the send, so a failure below is only logged. Any further
		// retry happens only if the sender hands the message back with resend.
		f.delete();
		try
		{
			getSession().getProcessor().handle(AS2SenderModule.DO_SEND, m, new HashMap<Object, Object>());
		}
		catch (BridgeGateAS2Exception e)
		{
			LogManager.getLogManager().log(Level.ERROR, "Resend of " + AS2SenderModule.fileKey(m) + " failed: " + e.getMessage());
		}
	}

	@Override
	public void run()
	{
		File dir = new File(param("resenddir", ""));
		while (!Thread.currentThread().isInterrupted())
		{
			File[] files = dir.listFiles(File::isFile);
			if (files != null)
				for (File f : files)
				{
					// The digits before the first dash are the due time. 605000-a_b is resent once
					// the clock reaches 605000 ms, a name without a dash counts as due at 0, and a
					// name like x-y never matches and stays.
					String due = f.getName().contains("-") ? f.getName().substring(0, f.getName().indexOf('-')) : "0";
					if (due.matches("\\d+") && Long.parseLong(due) <= System.currentTimeMillis())
						resend(f);
				}
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
