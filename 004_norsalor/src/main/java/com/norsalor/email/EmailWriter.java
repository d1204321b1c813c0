/*
 * Sends one outgoing email over SMTP and records the outcome as an EmailResponse instead of
 * throwing. sendEmail builds session properties from the Email's server, port, TLS/SSL and auth
 * settings, then builds a multipart message: a text or HTML body part first, then one part per
 * attachment. Each failure class maps to its own response text, and getResponse reads the latest
 * result. Callers share one instance through getInstance, so each send replaces the response that
 * the previous send left there.
 */
package com.norsalor.email;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class EmailWriter implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String HTML_TYPE = "text/html; charset=";
	private static final String PLAIN_TYPE = "text/plain; charset=";
	private static final String ISO_LATIN_1 = "ISO-8859-1";
	private static final Charset WIN_LATIN_1 = Charset.forName("windows-1252");
	/**
	 * Created on the first getInstance call and then reused for all callers.
	 */
	private static EmailWriter writer = null;
	/**
	 * Replaced as a whole at the end of every sendEmail call; it stays as the empty default
	 * response until the first send.
	 */
	private EmailResponse thisResponse = new EmailResponse();


	public static EmailWriter getInstance() {
		if (writer == null) {
			writer = new EmailWriter();
		}
		return writer;
	}
	
	public  EmailResponse getResponse() {
		return thisResponse;
	}

	/**
	 * Send the email; the outcome is available from getResponse()
	 */
	public void sendEmail(Email p_email) {
		
		
		// System properties are defaults only, so any mail.* system setting applies unless one of
		// the puts below overrides it.
		Properties props = new Properties(System.getProperties());
		String server = p_email.getMailServer();
		String port = "";
		// The index must be above zero, so a leading colon is not split. For example "relay:2525"
		// gives server "relay" and port "2525", while a name with no colon keeps the library's
		// default port.
		if (server.indexOf(":") > 0) {
			port = server.substring(server.indexOf(":") + 1);
			server = server.substring(0, server.indexOf(":"));
		}
		// Setup mail server
		props.put("mail.smtp.host", server);

		Session mailSession = null;

		if (port != null && port.length() > 0) {
			props.put("mail.smtp.port", port);
		}

		if (p_email.useTls()) {
			props.put("mail.smtp.starttls.enable", "true");
		}
		if (p_email.useSsl()) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		
		// The timeout is taken from the controller's setting, not from the Email.
		props.put("mail.smtp.timeout", BridgeGateController.getInstance().getMailSmtpTimeout());

		// check if authentication is required
		if (p_email.isAuthRequired()) {
			props.put("mail.smtp.auth", "true");
			// The session asks the authenticator for credentials when it connects, returning the
			// username and password captured here.
			mailSession = Session.getInstance(props, new SMTPAuthenticator(p_email.getUsername(), p_email.getPassword()));
			
		} else {
			mailSession = Session.getInstance(props, null);
		}

		// An empty or null override leaves the Message-ID to the library's default handling.
		BGMimeMessage msg = new BGMimeMessage(mailSession, p_email.getMessageIdOverride());
		try {
			if (Log.isDebug(getClass())) {
				Log.debug(getClass(), () -> " EmailWriter Properties:\r\n ");
				props.forEach((k, v) -> Log.debug(getClass(), k + ": " + v));
			}
		} catch (Exception e){ Log.debug(getClass(), () -> " Error: ", e); }
		
		
		// Both values outlive the try block so the MessagingException handler can report an
		// attachment name.
		boolean invalidFileNameFound = false;
		String fileName = "";
		try {

			// set the from address
			msg.setFrom(new InternetAddress(p_email.getMailFrom()));

			// set the recipients and cc recipients and bcc recipients
			InternetAddress[] tos = InternetAddress.parse(p_email.getMailTo());
			msg.addRecipients(Message.RecipientType.TO, tos);
			if (p_email.getMailCC() != null && p_email.getMailCC().length() > 0) {
				InternetAddress[] ccs = InternetAddress.parse(p_email.getMailCC());
				msg.addRecipients(Message.RecipientType.CC, ccs);
			}
			if (p_email.getMailBCC() != null && p_email.getMailBCC().length() > 0) {
				InternetAddress[] bccs = InternetAddress.parse(p_email.getMailBCC());
				msg.addRecipients(Message.RecipientType.BCC, bccs);
			}

			msg.setSubject(p_email.getSubject(), "UTF-8");

			// set when the message was sent
			msg.setSentDate(new Date());

			MimeMultipart multipart = new MimeMultipart();
			BodyPart bodypart = new MimeBodyPart();
			String charsetName = p_email.getCharsetName();
			// A null charset, or one equal to windows-1252, is sent as ISO-8859-1. An unknown name
			// makes Charset.forName throw an unchecked exception, which ends in the generic
			// ERR_SENDING_EMAIL response.
			if (charsetName == null || WIN_LATIN_1.equals(Charset.forName(charsetName))) {
				charsetName = ISO_LATIN_1;
			}
			// For example, HTML content with charset "UTF-8" gives "text/html; charset=UTF-8".
			String type = (p_email.isHtmlContent() ? HTML_TYPE : PLAIN_TYPE) + charsetName;
			bodypart.setContent(p_email.getBody(), type);
			multipart.addBodyPart(bodypart);
			
			if (p_email.isAsAttachment()) {
				Iterator itr = p_email.getAttachmentMap().keySet().iterator();
				while (itr.hasNext()) {
					Object key = itr.next();
					fileName = (String) key;
					// An empty key is renamed for the attachment only; get() still uses the
					// original key. A missing entry leaves dc as an empty DataStream.
					if (fileName == null || fileName.length() == 0) {
						fileName = "attachment.txt";
					}
					// An invalid name is only flagged and the file is still attached. The flag
					// changes the error text only if sending later fails with a
					// MessagingException.
					if (!FileUtil.validateFileName(fileName)) {
						invalidFileNameFound = true;
					}
					
					DataStream dc = new DataStream();
					Object attachedObject = p_email.getAttachmentMap().get(key);
					
					if (attachedObject instanceof DataStream) {
						dc = (DataStream)attachedObject;
					}
					else if (attachedObject instanceof File) {
						dc = new DataStream((File)attachedObject);
					}

					Log.debug(getClass(), "Attached file [ " + fileName + " ]");
					MimeBodyPart attach = null; 
				
					attach = new MimeBodyPart();
			        
					DataSource ds = null;
					ByteArrayDataSource source = null;
					try {
						// Read failures are rewrapped so they reach the MessagingException handler
						// and, with it, the file-name message.
						source = new ByteArrayDataSource(dc.getAsByteArray(), "application/octet-stream");
					} catch (Exception e) {
						throw new MessagingException(e.getMessage());
					}
					
					
					attach.setDataHandler(new DataHandler(source));
					// The name goes into both the Content-Disposition header and the filename
					// parameter.
					attach.setDisposition("attachment; filename=\"" + fileName + "\"");
					attach.setFileName(fileName);
					
					multipart.addBodyPart(attach);

				} // end while
			}
			// Put all message parts in the message
			msg.setContent(multipart);
			// Transport.send saves the message's headers before sending, which invokes
			// updateMessageID in BGMimeMessage.
			Transport.send(msg);
			
			// The return codes follow HTTP style: "200" on success and "500" for every failure.
			thisResponse = new EmailResponse(true, "Success", "200");
		} catch (AddressException ae) {
			thisResponse = new EmailResponse(false, getErrMsg(ae.getMessage()), "500");
		} catch (MessagingException ae) {
			if (invalidFileNameFound) {
				DynamicText dynamicText = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_NAME_DYNAMIC"));
				// fileName holds the name from the most recent loop pass when the exception was
				// thrown.
				dynamicText.setNextPlaceHolder(fileName);
				thisResponse = new EmailResponse(false, dynamicText.getText() + " " + LocalizedText.getLocalizedString("ERR_FILE_NAME"), "500");
			}
			else {
				thisResponse = new EmailResponse(false, getErrMsg(ae.toString()), "500");
			}
		} catch (Exception ex) {
			thisResponse = new EmailResponse(false, LocalizedText.encodeKey("ERR_SENDING_EMAIL"), "500");
		}
		
	}

	/**
	 * Each known SMTP phrase adds its localized key plus the raw text, so a message with two
	 * phrases gets two entries. For example, "Relaying denied" gives " " + the ERR_RELAY_DENIED
	 * key + "<br> " + the text. Unmatched text is returned as is, and null returns "".
	 */
	public String getErrMsg(String inMsg) {
		String retVal = "";
		if (inMsg != null) {
			if (inMsg.indexOf("Unknown SMTP host") > -1) {
				retVal += LocalizedText.encodeKey("ERR_UNREACH_HOST_") + "<br> " + inMsg;
			}
			if (inMsg.indexOf("Invalid Address") > -1) {
				retVal += " " + LocalizedText.encodeKey("ERR_INVALID_ADDR_") + "<br> " + inMsg;
			}
			if (inMsg.indexOf("list of allowed rcpthosts") > -1) {
				retVal += " " +  LocalizedText.encodeKey("ERR_DOMAIN_NOT_ALLOWED") + "<br> " + inMsg;
			}
			if (inMsg.indexOf("Relaying denied") > -1) {
				retVal += " " + LocalizedText.encodeKey("ERR_RELAY_DENIED") + "<br> " + inMsg;
			}
			if (retVal.length() == 0) {
				retVal = inMsg;
			}

		}

		return retVal;
	}
	

	
	/**
	 * Replaces MimeMessage's Message-ID generation so a caller-supplied ID can be used.
	 */
	class BGMimeMessage extends MimeMessage {
		private String overrideMessageId = "";
		
		public BGMimeMessage(Session session, String override) {
			super(session);
			overrideMessageId = override;
		}
		
		/**
		 * Sets the Message-ID header to the override value when one is given;
		 * otherwise no Message-ID is generated here.
		 */
		protected void updateMessageID() throws MessagingException  {
			if (overrideMessageId != null && overrideMessageId.length() > 0) {
				setHeader("Message-ID", overrideMessageId);
			}
		} 
 
   }
	
	/**
	 * Gives the session the credentials fixed at construction each time it requests
	 * authentication.
	 */
	class SMTPAuthenticator extends Authenticator {
		String userName = "";
		String password = "";
		
		public SMTPAuthenticator (String user, String pass) {
			userName = user;
			password = pass;
		}
		
		public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, password);

        }
	}
	

}
