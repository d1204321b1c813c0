/*
 * Holds one AS2 message in memory: its ID, MIME headers, string attributes, body part and
 * partnership, behind the Message interface. The headers and body part are transient. Custom
 * serialization writes the headers as name/value string pairs ended by a null, so they survive,
 * while the body part is dropped. cloneForEvent builds a copy without the body for events, and
 * toHTMLString renders the same fields as an escaped HTML table.
 */
package com.norsalor.as2.message;

import com.norsalor.as2.partner.Partnership;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * An AS2 message.
 */
public class AS2Message implements Message, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private String messageID;
	/**
	 * Transient; writeObject and readObject carry its contents as plain string pairs instead of
	 * the object itself.
	 */
	private transient InternetHeaders headers = new InternetHeaders();
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	/**
	 * Transient and not written by writeObject, so a deserialized message has null data.
	 */
	private transient MimeBodyPart data;
	private Partnership partnership = new Partnership();

	public String getMessageID() { return messageID; }
	public void setMessageID(String id) { messageID = id; }

	public InternetHeaders getHeaders()
	{
		// Recreates the headers when the field is null, so callers of getHeaders never receive
		// null.
		if (headers == null)
			headers = new InternetHeaders();
		return headers;
	}

	/**
	 * Repeated headers of one name come back joined, e.g. two values a and b give "a, b".
	 */
	public String getHeader(String name) { return getHeaders().getHeader(name, ", "); }

	public void setHeader(String name, String value)
	{
		// A null value removes every header of that name instead of storing null.
		if (value == null)
			getHeaders().removeHeader(name);
		else
			getHeaders().setHeader(name, value);
	}

	public String getAttribute(String name) { return attributes.get(name); }
	public void setAttribute(String name, String value) { attributes.put(name, value); }
	public Map<String, String> getAttributes() { return attributes; }
	public MimeBodyPart getData() { return data; }
	public void setData(MimeBodyPart d) { data = d; }
	public Partnership getPartnership() { return partnership; }
	public void setPartnership(Partnership p) { partnership = p; }

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// After the default fields, each header is written as its name and then its value. The
		// null after the loop is the end marker that readObject stops at.
		for (Enumeration<?> e = getHeaders().getAllHeaders(); e.hasMoreElements();)
		{
			Header h = (Header) e.nextElement();
			out.writeObject(h.getName());
			out.writeObject(h.getValue());
		}
		out.writeObject(null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		headers = new InternetHeaders();
		try
		{
			// Reads name/value pairs until the null end marker; addHeader keeps repeated names and
			// their order.
			for (String name; (name = (String) in.readObject()) != null;)
				headers.addHeader(name, (String) in.readObject());
		}
		catch (OptionalDataException e)
		{
			// an event stored before the headers were written carries none
			if (!e.eof)
				throw e;
		}
	}

	/** a copy without the data, small enough to travel in a cluster event */
	public AS2Message cloneForEvent()
	{
		AS2Message m = new AS2Message();
		m.messageID = messageID;
		for (Enumeration<?> e = getHeaders().getAllHeaders(); e.hasMoreElements();)
		{
			Header h = (Header) e.nextElement();
			m.getHeaders().addHeader(h.getName(), h.getValue());
		}
		// The attributes map is copied, so changing the copy's attributes leaves this message's
		// untouched. The partnership assigned below is the same object, shared by both.
		m.attributes = new LinkedHashMap<String, String>(attributes);
		m.partnership = partnership;
		return m;
	}

	private static String esc(Object o)
	{
		// Escapes &, < and > so that text from headers and attributes can't add markup. & is
		// replaced first so the entities added afterwards aren't escaped twice. A null becomes the
		// text null.
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** the message id, headers, attributes and partnership as an HTML table */
	public String toHTMLString()
	{
		StringBuilder sb = new StringBuilder("<table>");
		sb.append("<tr><td>Message-ID</td><td>").append(esc(messageID)).append("</td></tr>");
		for (Enumeration<?> e = getHeaders().getAllHeaders(); e.hasMoreElements();)
		{
			Header h = (Header) e.nextElement();
			sb.append("<tr><td>").append(esc(h.getName())).append("</td><td>").append(esc(h.getValue())).append("</td></tr>");
		}
		for (Map.Entry<String, String> a : attributes.entrySet())
			sb.append("<tr><td>").append(esc(a.getKey())).append("</td><td>").append(esc(a.getValue())).append("</td></tr>");
		// A null partnership simply leaves out the last row.
		if (partnership != null)
			sb.append("<tr><td>Partnership</td><td>").append(esc(partnership)).append("</td></tr>");
		return sb.append("</table>").toString();
	}

	@Override
	public String toString() { return "AS2Message " + messageID + " " + attributes; }
}
