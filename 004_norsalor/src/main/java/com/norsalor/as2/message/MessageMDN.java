/*
 * Declares what any receipt of a message offers: the message it answers, its own ID, string
 * attributes and MIME body part.
 */
package com.norsalor.as2.message;

import java.util.Map;

import javax.mail.internet.MimeBodyPart;

/**
 * The receipt (message disposition notification) of a message.
 */
public interface MessageMDN
{
	Message getMessage();
	String getMessageID();
	void setMessageID(String id);
	String getAttribute(String name);
	void setAttribute(String name, String value);
	Map<String, String> getAttributes();
	MimeBodyPart getData();
	void setData(MimeBodyPart data);
}
