/*
 * Moves workflow data through e-mail: an outbound item sends the data as one message, and an
 * inbound item takes one unread message per read from a mailbox opened on the first read. The
 * mailbox connection and the list of messages already read are kept in fields across reads.
 * finalizeAction ends the run: commit marks the messages read as deleted and expunges them, unless
 * LEAVE_FILE is set, while rollback only closes the connection. Both paths go through close(),
 * which resets the connection and the read list, so the next run opens the mailbox again and
 * starts afresh.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.email.Email;
import com.norsalor.email.EmailReader;
import com.norsalor.email.EmailResponse;
import com.norsalor.email.EmailWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Sends data by e-mail through email.EmailWriter (SMTP) and reads mail through email.EmailReader
 * (POP3 or IMAP).
 * Attributes: HOST_NAME (the mail server, or host:port), PORT, USERNAME and PASSWORD (SMTP
 * sign-in when a user name is set).
 * Outbound: MAIL_FROM, MAIL_TO, MAIL_CC, MAIL_BCC, SUBJECT, BODY, USE_TLS, USE_SSL, ENCODING; the
 * data is attached under FILENAME (the inbound file name by default), or, with AS_ATTACHMENT
 * FALSE, is the body.
 * Inbound: PROTOCOL (POP3, the default, IMAP, POP3S or IMAPS), FOLDER (INBOX), LEAVE_FILE (keep
 * the message; otherwise it is deleted when the item succeeded). Each read takes the next message
 * not read before in the run: its first attachment, else its text.
 */
public class EmailAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Opened by folder() on the first read and reused for later reads of the run; close() sets
	 * both to null so the next read connects again.
	 */
	private transient Store store;
	private transient Folder folder;
	/**
	 * Readers for each message handed out since the last commit or rollback; isRead skips these
	 * messages, and commit flags each one as deleted.
	 */
	private transient List<EmailReader> readMessages = new ArrayList<EmailReader>();

	public String getAdapterType()
	{
		return "EMAIL";
	}

	private String attr(String key)
	{
		Object v = attributeMap.get(key);
		return v == null || "".equals(v) ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	private boolean flag(String key)
	{
		return "TRUE".equalsIgnoreCase(attr(key));
	}

	/**
	 * PORT is added only when HOST_NAME has no colon, so HOST_NAME mail:2525 wins over PORT 25;
	 * with no host the server is an empty string.
	 */
	private String server()
	{
		String host = attr("HOST_NAME");
		String port = attr("PORT");
		return host == null ? "" : port != null && host.indexOf(':') < 0 ? host + ":" + port : host;
	}

	/**
	 * The attachment name comes from FILENAME, then the session's FILENAME, then the transaction
	 * id or the current time plus .DAT, as in T42.DAT. String.valueOf turns a missing session
	 * value into "null", which the second check catches.
	 */
	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		Email mail = new Email();
		mail.setMailServer(server());
		mail.setUsername(attr("USERNAME"));
		mail.setPassword(attr("PASSWORD"));
		mail.setAuthRequired(attr("USERNAME") != null);
		mail.setUseTls(flag("USE_TLS"));
		mail.setUseSsl(flag("USE_SSL"));
		mail.setMailFrom(attr("MAIL_FROM"));
		mail.setMailTo(attr("MAIL_TO"));
		mail.setMailCC(attr("MAIL_CC"));
		mail.setMailBCC(attr("MAIL_BCC"));
		mail.setSubject(attr("SUBJECT") == null ? "" : attr("SUBJECT"));
		mail.setCharsetName(attr("ENCODING"));
		String name = attr("FILENAME");
		if (name == null && wfSession != null)
			name = String.valueOf(wfSession.getSessionVar("", "FILENAME", true));
		if (name == null || "null".equals(name) || name.isEmpty())
			name = (wfSession != null ? wfSession.getTransaction().getTransactionId() : String.valueOf(System.currentTimeMillis())) + ".DAT";
		// With AS_ATTACHMENT FALSE the data is decoded with ENCODING, or UTF-8 when none is set,
		// and becomes the body; BODY is not used then.
		if ("FALSE".equalsIgnoreCase(attr("AS_ATTACHMENT")))
			mail.setBody(new String(ds.getAsByteArray(), attr("ENCODING") == null ? "UTF-8" : attr("ENCODING")));
		else
		{
			mail.setBody(attr("BODY") == null ? "" : attr("BODY"));
			mail.addAttachment(name, ds);
		}
		if (wfItem != null)
			wfItem.appendStatusMessage(LocalizedText.encodeKey("FRG_SENDING_MAIL_") + mail.getMailTo() + " - " + server());
		EmailWriter writer = new EmailWriter();
		writer.sendEmail(mail);
		EmailResponse r = writer.getResponse();
		// A response that is not a positive completion throws here, before fileName and the
		// FILENAME variable are set, so those are set only after a send that succeeded.
		if (!r.isPositiveCompletion())
			throw new BridgeGateException(r.getMessage());
		fileName = name;
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", name);
		return true;
	}

	/** the mail folder, open for reading and deleting */
	private Folder folder() throws Exception
	{
		if (folder != null && folder.isOpen())
			return folder;
		// The protocol is lowercased because it becomes part of the property keys, such as
		// mail.imaps.timeout; both connect and read timeouts are 30000 ms.
		String protocol = attr("PROTOCOL") == null ? "pop3" : attr("PROTOCOL").toLowerCase();
		Properties props = new Properties();
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "30000");
		String host = attr("HOST_NAME");
		int port = -1;
		// A host such as mail:995 is split into host mail and port 995. A port of -1 lets JavaMail
		// use the protocol's default port. Only a colon after the first character splits the host.
		if (host != null && host.indexOf(':') > 0)
		{
			port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
			host = host.substring(0, host.indexOf(':'));
		}
		else if (attr("PORT") != null)
			port = Integer.parseInt(attr("PORT").trim());
		store = Session.getInstance(props).getStore(protocol);
		if (wfItem != null)
			wfItem.appendStatusMessage(LocalizedText.encodeKey("MSG_CONNECTING") + " " + host + ":" + port + " - " + attr("USERNAME"));
		store.connect(host, port, attr("USERNAME"), attr("PASSWORD"));
		folder = store.getFolder(attr("FOLDER") == null ? "INBOX" : attr("FOLDER"));
		// READ_WRITE is needed so that commit can set the DELETED flag on messages.
		folder.open(Folder.READ_WRITE);
		return folder;
	}

	/**
	 * Matching is done by message number, which stays the same because the folder is only expunged
	 * when close() runs.
	 */
	private boolean isRead(Message m)
	{
		for (EmailReader r : readMessages)
			if (r.getMessage().getMessageNumber() == m.getMessageNumber())
				return true;
		return false;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		// Each read lists the folder again. With 3 messages pending, hasMoreData is true and the
		// outstanding count ends at 2; with none pending, the method returns null and hasMoreData
		// is false.
		List<Message> pending = new ArrayList<Message>();
		for (Message m : folder().getMessages())
			if (!m.isSet(Flags.Flag.DELETED) && !isRead(m))
				pending.add(m);
		numOfOutstandingFiles = pending.size();
		hasMoreData = pending.size() > 1;
		if (pending.isEmpty())
			return null;
		EmailReader reader = new EmailReader(pending.get(0), folder);
		readMessages.add(reader);
		numOfOutstandingFiles = pending.size() - 1;
		byte[] data;
		String name = null;
		// Only the first attachment is taken, and its file name may be null.
		if (!reader.getAllAttachments().isEmpty())
		{
			Part part = (Part) reader.getAllAttachments().get(0);
			name = part.getFileName();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = part.getInputStream())
			{
				in.transferTo(bos);
			}
			data = bos.toByteArray();
		}
		else
		{
			// Without attachments the next plain body part is used and sent on as UTF-8; a missing
			// part gives empty data.
			String text = reader.getNextPlainBodyPart();
			data = (text == null ? "" : text).getBytes("UTF-8");
		}
		Message m = reader.getMessage();
		// fileName stays null for a text body, and the FILENAME variable is then set to an empty
		// string.
		fileName = name;
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", name == null ? "" : name);
			wfSession.addWfItemVar(wfItem.getId(), "SUBJECT", m.getSubject() == null ? "" : m.getSubject());
			wfSession.addWfItemVar(wfItem.getId(), "MAIL_FROM", m.getFrom() == null || m.getFrom().length == 0 ? "" : m.getFrom()[0].toString());
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(data.length));
		}
		java.io.File f = java.io.File.createTempFile("mail", ".dat");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), data);
		return new DataStream(f);
	}

	/**
	 * Errors while closing are logged at debug level and dropped. The fields are reset in every
	 * case, and clearing readMessages lets the next run read the remaining messages again.
	 */
	private void close(boolean expunge)
	{
		try
		{
			if (folder != null && folder.isOpen())
				folder.close(expunge);
			if (store != null)
				store.close();
		}
		catch (Exception e)
		{
			com.norsalor.util.log.Log.debug(getClass(), "close() " + e.getMessage());
		}
		folder = null;
		store = null;
		readMessages.clear();
	}

	/** the messages read stay in the mailbox */
	public boolean rollback()
	{
		close(false);
		return true;
	}

	/** deletes the messages read, unless LEAVE_FILE is set */
	public boolean commit()
	{
		// LEAVE_FILE is read raw, without session-variable expansion; a missing value becomes
		// "null", which means the messages are deleted.
		boolean delete = !"TRUE".equalsIgnoreCase(String.valueOf(attributeMap.get("LEAVE_FILE")));
		boolean ok = true;
		if (delete)
			for (EmailReader r : readMessages)
			{
				try
				{
					// A failed flag makes the result false, but the loop goes on, and close(true)
					// still expunges the messages that were flagged.
					r.setFlag(Flags.Flag.DELETED, true);
				}
				catch (Exception e)
				{
					ok = false;
				}
			}
		close(delete);
		return ok;
	}

	public boolean finalizeAction()
	{
		// This rolls back when the item failed or the session had a communication failure.
		// Otherwise it commits, even when nothing was read, and commit still closes the
		// connection.
		if (wfItem != null && (IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus()) || wfSession != null && wfSession.isCommunicationFailure()))
			return rollback();
		return commit();
	}

	public HashMap getDefaultSessionVarValues()
	{
		HashMap m = new HashMap();
		m.put("FILENAME", "");
		m.put("SUBJECT", "");
		m.put("MAIL_FROM", "");
		return m;
	}

	/**
	 * The names of the session variables the reads and writes set. core maps a localized name back
	 * to one of these keys.
	 */
	private static final String[] IN_VARS = { "FILENAME", "SUBJECT", "MAIL_FROM", "DATA_SIZE" };
	private static final String[] OUT_VARS = { "FILENAME" };

	public ArrayList getInboundLocalizedSessionVars() { return FTPAdapter.localized(IN_VARS); }
	public ArrayList getOutboundLocalizedSessionVars() { return FTPAdapter.localized(OUT_VARS); }
	public String getInboundCoreSessionVar(String name) { return FTPAdapter.core(name, IN_VARS); }
	public String getOutboundCoreSessionVar(String name) { return FTPAdapter.core(name, OUT_VARS); }
	public String getInboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
	public String getOutboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }

	/**
	 * The copy starts with no connection and an empty read list, so it opens its own mailbox and
	 * does not skip messages the original has read.
	 */
	@Override
	public Object clone()
	{
		EmailAdapter a = (EmailAdapter) super.clone();
		a.readMessages = new ArrayList<EmailReader>();
		a.store = null;
		a.folder = null;
		return a;
	}
}
