/*
 * Holds everything needed to send one e-mail: the server, sign-in and TLS/SSL flags, the
 * addresses, the subject, the body, the charset, a message id and named attachments. Each field
 * has a plain getter and setter, except the attachment map, which only has a getter.
 * isAsAttachment is computed from that map instead of being stored.
 */
package com.norsalor.email;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One e-mail to send: server and sign-in, addresses, subject, body and attachments (name to
 * DataStream or File).
 */
public class Email implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private String mailServer;
	private String username;
	private String password;
	private boolean authRequired;
	private boolean useTls;
	private boolean useSsl;
	private String mailFrom;
	private String mailTo;
	private String mailCC;
	private String mailBCC;
	/**
	 * Subject and body start as empty strings, while every other text field starts as null until
	 * it is set.
	 */
	private String subject = "";
	private String body = "";
	private String charsetName;
	private boolean htmlContent;
	private String messageIdOverride;
	/**
	 * LinkedHashMap keeps attachments in the order they were added. Values are held as Object, so
	 * serializing the Email fails if any value is not Serializable.
	 */
	private Map<String, Object> attachmentMap = new LinkedHashMap<String, Object>();

	public String getMailServer() { return mailServer; }
	public void setMailServer(String s) { mailServer = s; }
	public String getUsername() { return username; }
	public void setUsername(String s) { username = s; }
	public String getPassword() { return password; }
	public void setPassword(String s) { password = s; }
	public boolean isAuthRequired() { return authRequired; }
	public void setAuthRequired(boolean b) { authRequired = b; }
	public boolean useTls() { return useTls; }
	public void setUseTls(boolean b) { useTls = b; }
	public boolean useSsl() { return useSsl; }
	public void setUseSsl(boolean b) { useSsl = b; }
	public String getMailFrom() { return mailFrom; }
	public void setMailFrom(String s) { mailFrom = s; }
	public String getMailTo() { return mailTo; }
	public void setMailTo(String s) { mailTo = s; }
	public String getMailCC() { return mailCC; }
	public void setMailCC(String s) { mailCC = s; }
	public String getMailBCC() { return mailBCC; }
	public void setMailBCC(String s) { mailBCC = s; }
	public String getSubject() { return subject; }
	public void setSubject(String s) { subject = s; }
	public String getBody() { return body; }
	public void setBody(String s) { body = s; }
	public String getCharsetName() { return charsetName; }
	public void setCharsetName(String s) { charsetName = s; }
	public boolean isHtmlContent() { return htmlContent; }
	public void setHtmlContent(boolean b) { htmlContent = b; }
	public String getMessageIdOverride() { return messageIdOverride; }
	public void setMessageIdOverride(String s) { messageIdOverride = s; }
	/**
	 * Returns the live map, not a copy, so entries changed through it also change isAsAttachment.
	 */
	public Map<String, Object> getAttachmentMap() { return attachmentMap; }

	/** whether the mail carries attachments */
	public boolean isAsAttachment() { return !attachmentMap.isEmpty(); }

	/**
	 * Adding a name that is already present replaces its data but keeps that entry's first
	 * position in iteration order.
	 */
	public void addAttachment(String name, Object data) { attachmentMap.put(name, data); }
}
