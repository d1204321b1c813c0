package com.norsalor.as2.message;

import com.norsalor.as2.partner.Partnership;

import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * A message the AS2 server sends or receives: its MIME headers, its data, its attributes (file
 * names, status) and the partnership it travels under.
 */
public interface Message
{
	String getMessageID();
	void setMessageID(String id);
	String getHeader(String name);
	/**
	 * in AS2Message a null value removes the header, and getAttributes returns the message's own
	 * map, not a copy.
	 */
	void setHeader(String name, String value);
	InternetHeaders getHeaders();
	String getAttribute(String name);
	void setAttribute(String name, String value);
	Map<String, String> getAttributes();
	MimeBodyPart getData();
	void setData(MimeBodyPart data);
	Partnership getPartnership();
	void setPartnership(Partnership p);
}
