package com.norsalor.email;

import com.mirrorworlds.lifestreams.mail.tnef.JTnef;
import com.mirrorworlds.lifestreams.mail.tnef.TnefAttachment;
import com.mirrorworlds.lifestreams.mail.tnef.TnefMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Splits a Message into plain text, HTML, attachment and unrecognised parts once, at construction;
 * the lists are then read back in the order they were filled.
 */
public class EmailReader implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Email message saved here
	 */
	private Message msg = null;
	
	private Folder inbox = null;
	
	/**
	 * The body of the message
	 */
	private String textBody = null;
	
	private String htmlBody = null;

	/**
	 * The attachments in the message
	 */
	private ArrayList attachmentParts = new ArrayList();
	
	/**
	 * The plain text in the message
	 */
	private ArrayList plainBodyParts = new ArrayList();
	
	/**
	 * The HTML text in the message
	 */
	private ArrayList htmlBodyParts = new ArrayList();

	/**
	 * The unknown text in the message
	 */
	private ArrayList unknownParts = new ArrayList();

	/**
	 * if this is a forwarded message
	 */
	private boolean isForwarded = false;
	/**
	 * if this is a forwarded message that has more embedded attachments
	 */
	private boolean hasMoreAttachments = false;
	
	private int plainIndex = 0;
	private int htmlIndex = 0;
	private int attachmentIndex = 0;
	private int unknownIndex = 0;

	/*
	 * Constructor for EmailReader Parses the <code>Message</code> and retrieves
	 * the Body Parts for later use
	 * 
	 * @param m
	 *            the mail message
	 * @param f
	 *            the parent folder
	 */
	public EmailReader(Message m, Folder f) throws Exception {
		msg = m;
		inbox = f;
		processMessage(m);
	}
	
	public Message getMessage() {
		return msg;
	}
	
	public ArrayList getAllAttachments() {
		return attachmentParts;
	}
	
	/**
	 * Each call returns the next plain body and advances the cursor; once every entry has been
	 * returned it keeps returning null, and nothing resets it.
	 */
	public String getNextPlainBodyPart() {
		if (plainIndex == plainBodyParts.size()) {
			return null;
		}
		String body = (String)plainBodyParts.get(plainIndex);
		plainIndex++;
		return body;
	}
	
	public String getNextHTMLBodyPart() {
		if (htmlIndex == htmlBodyParts.size()) {
			return null;
		}
		String body = (String)htmlBodyParts.get(htmlIndex);
		htmlIndex++;
		return body;
	}
	
	/**
	 * Unknown parts are kept as Part objects rather than content, so the caller decides how to
	 * read them.
	 */
	public Part getNextUnknownBodyPart() {
		
		if (unknownIndex == unknownParts.size()) {
			return null;
		}
		Part part = (Part)unknownParts.get(unknownIndex);
		unknownIndex++;
		return part;
	}

	/**
	 * Process the <code>Message</code> to look for Attachments and Text Body
	 * Parts
	 * 
	 */
	private void processMessage(Message m) throws Exception {
		Multipart mp = null;

		try {
			// This call has no use for its result.
			m.getFrom();
			
			if (m.isMimeType("multipart/*")) { // this Message is Multpart so
												// iterate each Part
				mp = (Multipart) m.getContent();
				int size = mp.getCount();
				for (int j = 0; j < size; j++) {
					BodyPart bp = mp.getBodyPart(j);
					processBodyPart(bp);
				}

			} else {

				m.getContentType();

				ContentType contentType = new ContentType(
						m.getContentType());
				// A non-multipart message that is a bare octet stream is kept whole as the single
				// attachment.
				if (contentType.match("APPLICATION/OCTET-STREAM")) { // this is an attachment
					attachmentParts.add(m);

				} else {
					// This is just plain text or HTML or some other lame format
					Part p = (Part) m;
					String ct = p.getContentType();
					ct = ct.toLowerCase();
					// The match is a substring test on the lowercased header, so parameters such
					// as charset do not get in the way.
					if (ct.indexOf("text/plain") != -1) {
						plainBodyParts.add(p.getContent());
					} else if (ct.indexOf("text/html") != -1) {
						htmlBodyParts.add(p.getContent());
					} else {
						unknownParts.add(m);
					}

				}

			}

		} catch (Exception e) {
			// Any failure is logged and passed on, so the caller never takes partial lists for the
			// whole message.
			Log.debug(this.getClass(), LocalizedText.getLocalizedString("PROCESS_MSG_EXCEPTION_") + e.getMessage());
			throw e;
		}
	}

	/**
	 * Each branch is tested in order and the first match wins. A part whose type also carries
	 * name= is caught by the alternative, TNEF or rfc822 checks before it is treated as a plain
	 * attachment. A part that matches no branch is dropped silently.
	 */
	private void processBodyPart(BodyPart bp) throws Exception {
		
		String ct = bp.getContentType();
		ct = ct.toLowerCase();
		if (ct.indexOf("multipart/alternative") != -1) {
			
			MimePart part = (MimePart)bp;
			// A multipart/alternative part is walked recursively, so both its text and HTML
			// versions land in their lists.
			if (part.getContent() instanceof MimeMultipart) {
				MimeMultipart multi = (MimeMultipart)part.getContent();
				for (int k = 0; k < multi.getCount(); k++) {
					BodyPart thisPart = multi.getBodyPart(k);
					processBodyPart(thisPart);
					
				}
			} else {
				unknownParts.add(part);
			}
		} else if (ct.indexOf("application/ms-tnef") != -1) {
			
			// The TNEF part is kept whole as an attachment. Its data is written to a temporary
			// file and read back from that file; the TNEF contents are only logged.
			attachmentParts.add(bp);
			if (ct.indexOf("name=") != -1) {
				// step 1: copy the attachment to a temporary file
				byte[] bytes = new byte[1024];
				File tmp = File.createTempFile("winmail", ".dat");
				tmp.deleteOnExit();
				try (BufferedInputStream bis = new BufferedInputStream(bp.getInputStream());
					FileOutputStream fos = new FileOutputStream(tmp);
					BufferedOutputStream bos = new BufferedOutputStream(fos);) {
					
				    int byteCount = 0;

				    while ((byteCount = bis.read(bytes, 0, 1024)) > -1) {
				        bos.write(bytes, 0, byteCount);
				    }

				}
				
				// step 2: read the attachment
				try {
				    String filename = tmp.getPath();

				    // the attachment parser takes a file as input
				    TnefMessage msg = JTnef.createTnefMessage(filename);

				    // let's print some info first
				    msg.printInfo();

				    // now let's process all attachments
				    int count = msg.getCount();
				    for (int i = 0; i < count; i++) {
				        TnefAttachment attachment = msg.getAttachmentAt(i);
				        Log.debug(getClass(), "   -- ");
				        attachment.printInfo();
				    }

				} catch (Exception ex) {
					Log.debug(getClass(), LocalizedText.getLocalizedString("_EXCEPTION_") + ex.getMessage());
					ex.printStackTrace();
				    
				} finally {
				    tmp.delete();
				}
			}
		} else if (ct.indexOf("message/rfc822") != -1) {
			////////////////////
			// This is a PART of a message that is has been forwarded as 
			// as 'attachment', which could be an entire email message that
			// is attached to this one.
			// The parts just below this 'part' should be the stuff that was
			// embedded as text/body and text/html that contain the full 
			// email message.
			
			if (bp instanceof MimePart) {
				MimePart part = (MimePart)bp;
				//make sure this is an attachment
				
				String disp = part.getHeader("Content-Disposition", ",");
				// An attached rfc822 part whose disposition is exactly "attachment" is kept whole;
				// otherwise the embedded message is parsed and its parts are added to this
				// reader's lists.
				if (disp != null && disp.equals(Part.ATTACHMENT)) {
					attachmentParts.add(part);
				} else {
					if (part.getContent() instanceof MimeMessage) {
						javax.mail.internet.MimeMessage msg 
							= (javax.mail.internet.MimeMessage)part.getContent();
						processMessage(msg);
					} else {
						unknownParts.add(part);
					}
				}
			} else {
				unknownParts.add(bp);
			}
		} else if (ct.indexOf("name=") != -1) {
			///attachments
			attachmentParts.add(bp);
			
		} else if (ct.indexOf("text/plain") != -1) {
			plainBodyParts.add(bp.getContent());
		} else if (ct.indexOf("text/html") != -1) {
			htmlBodyParts.add(bp.getContent());
		}
		
	}
	
	/**
	 * deletes this message
	 * 
	 */
	public void deleteMessage() throws Exception {
		try {
			msg.setFlag(Flags.Flag.DELETED, true);
			Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_DEL_"));
			// Closing with expunge set to true removes every message flagged DELETED in the
			// folder, not only this one, and the folder stays closed for any other reader that
			// shares it.
			inbox.close(true);
		} catch (Exception e) {
			if (e != null) {
				Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_SET_FLG_") + Flags.Flag.DELETED);
				Log.debug(this.getClass(), LocalizedText.getLocalizedString("PROCESS_MSG_EXCEPTION_") + e.getMessage());
			}
		}

	}

	public void setFlag(Flags.Flag flagType, boolean flag) throws Exception {
		msg.setFlag(flagType, flag);
		Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_SET_FLG_") + flagType);
	}
}
