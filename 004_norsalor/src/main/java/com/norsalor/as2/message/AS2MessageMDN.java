/*
 * Holds the receipt of one AS2 message: the original message, the MDN's own ID, its attributes
 * (disposition, MIC, file names) and its MIME body part. The body part is transient. writeObject
 * stores it as its MIME bytes after the default fields and readObject parses those bytes back, so
 * unlike AS2Message an MDN keeps its data across serialization.
 */
package com.norsalor.as2.message;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

/**
 * The receipt of an AS2 message.
 */
public class AS2MessageMDN implements MessageMDN, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private AS2Message message;
	private String messageID;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private transient MimeBodyPart data;

	public AS2MessageMDN(AS2Message message)
	{
		this.message = message;
	}

	public Message getMessage() { return message; }
	public String getMessageID() { return messageID; }
	public void setMessageID(String id) { messageID = id; }
	public String getAttribute(String name) { return attributes.get(name); }
	public void setAttribute(String name, String value) { attributes.put(name, value); }
	public Map<String, String> getAttributes() { return attributes; }
	public MimeBodyPart getData() { return data; }
	public void setData(MimeBodyPart d) { data = d; }

	/** a copy for a cluster event: the message without its data, the MDN with its own (small) data */
	public AS2MessageMDN cloneForEvent()
	{
		// The wrapped message is cloned without its data, and a null message stays null. The data
		// part assigned below is the same object, not a copy.
		AS2MessageMDN m = new AS2MessageMDN(message == null ? null : message.cloneForEvent());
		m.messageID = messageID;
		m.attributes = new LinkedHashMap<String, String>(attributes);
		m.data = data;
		return m;
	}

	/** the data travels as its MIME bytes */
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
	{
		out.defaultWriteObject();
		try
		{
			// A null part is written as a null object, so readObject always reads exactly one
			// object. A failure from AS2Util.toBytes is wrapped in an IOException, because
			// writeObject may only throw that.
			out.writeObject(data == null ? null : com.norsalor.as2.util.AS2Util.toBytes(data));
		}
		catch (com.norsalor.as2.BridgeGateAS2Exception e)
		{
			throw new java.io.IOException(e);
		}
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		byte[] bytes = (byte[]) in.readObject();
		try
		{
			// Rebuilds the part by parsing the stored bytes; a null read back gives null data.
			data = bytes == null ? null : new MimeBodyPart(new java.io.ByteArrayInputStream(bytes));
		}
		catch (javax.mail.MessagingException e)
		{
			throw new java.io.IOException(e);
		}
	}

	@Override
	public String toString() { return "MDN " + messageID + " " + attributes; }
}
