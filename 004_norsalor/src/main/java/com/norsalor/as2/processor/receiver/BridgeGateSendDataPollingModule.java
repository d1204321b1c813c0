package com.norsalor.as2.processor.receiver;

import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.message.AS2Message;

import java.io.File;
import java.util.HashMap;

import javax.mail.internet.MimeBodyPart;

/**
 * Polls the outbox that the workflows' AS2 adapter writes to. A file named
 * TRANSACTION.AS2_FILE_FOR_PDC.ACCOUNT-CONNECTION is sent under the partnership
 * ACCOUNT-CONNECTION-OUT, as the file TRANSACTION; its events carry the outbox name (FILENAME).
 * Other files are sent as DirectoryPollingModule sends them.
 */
public class BridgeGateSendDataPollingModule extends DirectoryPollingModule
{
	/**
	 * Sits between the transaction name and the account connection. Example:
	 * "T1.AS2_FILE_FOR_PDC.C7" gives FILENAME "T1" and partnership "C7-OUT".
	 */
	public static final String MARKER = ".AS2_FILE_FOR_PDC.";

	@Override
	public String getName() { return "BridgeGateSendDataPollingModule[" + getParameters().get("outboxdir") + "]"; }

	@Override
	void send(File f, String name)
	{
		int at = name.indexOf(MARKER);
		if (at < 0)
		{
			super.send(f, name);
			return;
		}
		AS2Message msg = new AS2Message();
		// The full outbox name goes here so that fileKey, and with it every send event, names the
		// outbox file and not just T1.
		msg.setAttribute("OUTBOX_FILENAME", name);
		msg.setAttribute("FILENAME", name.substring(0, at));
		msg.getPartnership().setName(name.substring(at + MARKER.length()) + "-OUT");
		try
		{
			MimeBodyPart body = new MimeBodyPart();
			body.attachFile(f, getParameters().getOrDefault("mimetype", "application/octet-stream"), null);
			msg.setData(body);
			getSession().getProcessor().handle("send", msg, new HashMap<Object, Object>());
			// Deleted only when handle returned without an exception.
			f.delete();
		}
		catch (Exception e)
		{
			LogManager.getLogManager().log(Level.ERROR, "Unable to send " + name + ": " + e.getMessage());
			File err = new File(getParameters().getOrDefault("errordir", f.getParent() + File.separator + "error"));
			err.mkdirs();
			// The file goes back under its outbox name, without ".sending".
			f.renameTo(new File(err, name));
		}
	}
}
