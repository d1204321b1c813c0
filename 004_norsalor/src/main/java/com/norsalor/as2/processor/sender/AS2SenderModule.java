/*
 * Turns an outgoing AS2 message into an HTTP POST and follows it to its MDN. handle resolves the
 * partnership, then secure stamps the AS2 headers and runs the optional compress, sign and encrypt
 * stages, each publishing a success or failure event. post sends the bytes and reads the reply. A
 * synchronous MDN comes from the reply body; for an asynchronous one the message waits in the
 * shared awaitingMDN map until receiveAsyncMDN matches it by original-message-id. receiveMDN is
 * the common end, and transport failures go back through the processor's resend action until the
 * retry limit is reached.
 */
package com.norsalor.as2.processor.sender;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Publisher;
import com.norsalor.as2.Session;
import com.norsalor.as2.WrappedException;
import com.norsalor.as2.cert.JKSCertificateFactory;
import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.AS2MessageMDN;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.partner.Partnership;
import com.norsalor.as2.processor.BaseProcessorModule;
import com.norsalor.as2.processor.storage.MDNFileModule;
import com.norsalor.as2.processor.storage.StorageModule;
import com.norsalor.as2.util.AS2Util;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.events.AS2ServerEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends a message ("send") to the partner of its partnership over HTTP(S): compressed, signed and
 * encrypted as the partnership says (compress, sign, encrypt with the x509 aliases of sender and
 * receiver), asking for the MDN it names (as2_mdn_to, as2_mdn_options, as2_receipt_option for an
 * asynchronous one). A synchronous MDN is read from the answer, an asynchronous one arrives at the
 * receiver module later; either is verified, stored ("storemdn") and published. Each step is
 * published on the send-events topic with the outbox file name (FILENAME). A message that can't
 * reach its partner goes to the resender while the partnership's resend_max_retries allows.
 */
public class AS2SenderModule extends BaseProcessorModule
{
	public static final String DO_SEND = "send";
	public static final String DO_RESEND = "resend";

	/** messages that wait for an asynchronous MDN, by Message-ID */
	private static final Map<String, AS2Message> awaitingMDN = new ConcurrentHashMap<String, AS2Message>();

	public boolean canHandle(String action, Message msg, Map<Object, Object> options)
	{
		return DO_SEND.equals(action) && msg instanceof AS2Message;
	}

	/** the name that the events of a message carry: its outbox file name */
	public static String fileKey(Message msg)
	{
		// The outbox name wins over FILENAME, so a file polled as ORDER.AS2_FILE_FOR_PDC.PARTNER
		// is reported under that whole name, not as ORDER.
		return msg.getAttribute("OUTBOX_FILENAME") != null ? msg.getAttribute("OUTBOX_FILENAME") : msg.getAttribute("FILENAME");
	}

	static void publish(int type, String detail, Message msg, AS2MessageMDN mdn, Map<String, Serializable> data)
	{
		// With no detail given, the text is built from the code and the name that typesByCode
		// holds for the code as a string.
		AS2ServerEvent e = new AS2ServerEvent(type, detail == null ? "Event " + type + "/" + AS2ServerEvent.typesByCode.get("" + type) + " occurred" : detail,
				new Date());
		e.setMessage(msg);
		if (mdn != null)
			e.setMdn(mdn);
		data.forEach(e::setData);
		Publisher.publishEvent(e, Publisher.SENDEVENTS_TOPIC);
	}

	private static Map<String, Serializable> data(Message msg)
	{
		Map<String, Serializable> d = new HashMap<String, Serializable>();
		// FILENAME is added only when a key exists, so the events of a message with neither
		// attribute carry no data.
		if (fileKey(msg) != null)
			d.put("FILENAME", fileKey(msg));
		return d;
	}

	private JKSCertificateFactory certs() throws BridgeGateAS2Exception
	{
		return (JKSCertificateFactory) getSession().getComponent("certificates");
	}

	public void handle(String action, Message msg, Map<Object, Object> options) throws BridgeGateAS2Exception
	{
		AS2Message m = (AS2Message) msg;
		try
		{
			// The partnership must resolve first because every later step reads its attributes. On
			// failure, two events go out (missing partnership, then send failure), and the
			// exception propagates.
			getSession().getPartnershipFactory().updatePartnership(m);
		}
		catch (BridgeGateAS2Exception e)
		{
			m.setAttribute("Exception", e.getMessage());
			publish(AS2ServerEvent.AS2_MISSING_PARTNERSHIP, e.getMessage(), m, null, data(m));
			publish(AS2ServerEvent.AS2_MESSAGE_SEND_FAIL, e.getMessage(), m, null, data(m));
			throw e;
		}
		Partnership p = m.getPartnership();
		MimeBodyPart part;
		try
		{
			part = secure(m, p);
		}
		catch (BridgeGateAS2Exception e)
		{
			m.setAttribute("Exception", e.getMessage());
			publish(AS2ServerEvent.AS2_MESSAGE_SEND_FAIL, e.getMessage(), m, null, data(m));
			throw e;
		}
		try
		{
			post(m, p, part);
		}
		catch (IOException e)
		{
			m.setAttribute("Exception", e.getMessage());
			publish(AS2ServerEvent.AS2_MESSAGE_SEND_FAIL, "Unable to send to " + p.getAttribute("as2_url") + ": " + e.getMessage(), m, null, data(m));
			// The count lives in the message's own attributes, which the resender stores, so it
			// grows across resends. With resend_max_retries 2, the first and second failures go to
			// resend with counts 1 and 2; on the third, 2 < 2 is false and the exception is
			// thrown. Without that attribute there is no resend.
			int tries = Integer.parseInt(m.getAttributes().getOrDefault("RESEND_COUNT", "0"));
			if (tries < Integer.parseInt(p.getAttributes().getOrDefault("resend_max_retries", "0")))
			{
				m.setAttribute("RESEND_COUNT", String.valueOf(tries + 1));
				getSession().getProcessor().handle(DO_RESEND, m, options);
				return;
			}
			throw new WrappedException(e);
		}
	}

	/** the message's data, compressed, signed and encrypted as the partnership says; its headers set */
	private MimeBodyPart secure(AS2Message m, Partnership p) throws BridgeGateAS2Exception
	{
		// A fresh Message-ID is made on every call, so a resent message gets a new ID, and an
		// awaited asynchronous MDN must quote the new one.
		m.setMessageID(AS2Util.generateMessageID(m));
		m.setHeader("AS2-Version", "1.2");
		m.setHeader("AS2-From", AS2Util.quote(p.getSenderID("as2_id")));
		m.setHeader("AS2-To", AS2Util.quote(p.getReceiverID("as2_id")));
		m.setHeader("Message-ID", m.getMessageID());
		m.setHeader("Subject", p.getAttribute("subject"));
		m.setHeader("From", p.getSenderID("email"));
		m.setHeader("Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
		m.setHeader("Mime-Version", "1.0");
		m.setHeader("Disposition-Notification-To", p.getAttribute("as2_mdn_to"));
		// Both headers depend on as2_mdn_to, so no MDN options go out when no MDN is asked for. A
		// set Receipt-Delivery-Option is what later makes the MDN asynchronous.
		m.setHeader("Disposition-Notification-Options", p.getAttribute("as2_mdn_to") == null ? null : p.getAttribute("as2_mdn_options"));
		m.setHeader("Receipt-Delivery-Option", p.getAttribute("as2_mdn_to") == null ? null : p.getAttribute("as2_receipt_option"));
		MimeBodyPart part = m.getData();
		try
		{
			// as2_file_name on the partnership overrides the outbox FILENAME as the attachment
			// name the partner sees.
			String name = p.getAttribute("as2_file_name") != null ? p.getAttribute("as2_file_name") : m.getAttribute("FILENAME");
			if (name != null)
				part.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
			part = AS2Util.settle(part);
		}
		catch (javax.mail.MessagingException e)
		{
			throw new WrappedException(e);
		}
		Map<String, Serializable> d = data(m);
		if ("true".equalsIgnoreCase(p.getAttribute("compress")))
			part = step(() -> AS2Util.compress(m.getData()), AS2ServerEvent.COMPRESSED_DATA, AS2ServerEvent.UNABLE_TO_COMPRESS_DATA, m, d);
		// Each stage is kept in a final variable because the lambdas below must read the part as
		// it was before the next stage replaces it.
		final MimeBodyPart content = part;
		if (p.getAttribute("sign") != null)
		{
			part = step(() -> AS2Util.sign(content, certs().getCertificate(signingAlias(p)), certs().getPrivateKey(signingAlias(p)), p.getAttribute("sign")),
					AS2ServerEvent.SIGNED_DATA,
					AS2ServerEvent.UNABLE_TO_SIGN_DATA, m, d);
			// The MIC is computed over the content that was signed, with the algorithm
			// AS2Util.askedMicalg picks from the MDN options and the sign setting. It is kept on
			// the message for comparison with the MDN's received-content-mic.
			m.setAttribute("MIC", AS2Util.mic(AS2Util.signedContent(part), AS2Util.askedMicalg(m.getHeader("Disposition-Notification-Options"), p.getAttribute("sign"))));
		}
		else
			m.setAttribute("MIC", AS2Util.mic(part, AS2Util.askedMicalg(m.getHeader("Disposition-Notification-Options"), "sha1")));
		// Encryption wraps the signed (or compressed, or plain) part with the receiver's
		// encryption certificate, so the partner decrypts before it verifies.
		final MimeBodyPart signed = part;
		if (p.getAttribute("encrypt") != null)
			part = step(() -> AS2Util.encrypt(signed, certs().getCertificate(p.getReceiverID("x509_alias_encryption")), p.getAttribute("encrypt")),
					AS2ServerEvent.ENCRYPTED_DATA, AS2ServerEvent.UNABLE_TO_ENCRYPT_DATA, m, d);
		return part;
	}

	/**
	 * The sender's x509_alias_signing when the key store holds its key; else (a PDC's alias names
	 * the partner's certificate) the alias that the server's AS2 ID maps to (setting AS2Id.ID).
	 */
	private String signingAlias(Partnership p) throws BridgeGateAS2Exception
	{
		// A key entry means the private key is held here, while a certificate-only entry cannot
		// sign. In that case the server's own alias is looked up by the sender's AS2 ID, and if
		// none is mapped the first alias is returned unchanged.
		String alias = p.getSenderID("x509_alias_signing");
		try
		{
			if (alias != null && certs().getKeyStore().isKeyEntry(alias))
				return alias;
		}
		catch (java.security.KeyStoreException e)
		{
			throw new WrappedException(e);
		}
		String own = BridgeGateController.getInstance().getAS2BridgeGateAS2IdMap().get(p.getSenderID("as2_id"));
		return own != null ? own : alias;
	}

	/**
	 * Lets each security stage be a lambda that throws the checked BridgeGateAS2Exception, so step
	 * can wrap them all the same way.
	 */
	private interface Step
	{
		MimeBodyPart run() throws BridgeGateAS2Exception;
	}

	/**
	 * Runs one stage and publishes done on success. On failure it records the Exception attribute,
	 * publishes failed and rethrows, so secure stops at the first failing stage.
	 */
	private static MimeBodyPart step(Step s, int done, int failed, AS2Message m, Map<String, Serializable> d) throws BridgeGateAS2Exception
	{
		try
		{
			MimeBodyPart part = s.run();
			publish(done, null, m, null, d);
			return part;
		}
		catch (BridgeGateAS2Exception e)
		{
			m.setAttribute("Exception", e.getMessage());
			publish(failed, e.getMessage(), m, null, d);
			throw e;
		}
	}

	private HttpURLConnection open(String url) throws IOException, BridgeGateAS2Exception
	{
		// For HTTPS the trust managers come from the certificates key store, so the partner's
		// server certificate or its issuer must be in that store. No client key managers are set.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con instanceof HttpsURLConnection)
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(certs().getKeyStore());
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, tmf.getTrustManagers(), null);
				((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
			}
			catch (java.security.GeneralSecurityException e)
			{
				throw new WrappedException(e);
			}
		// Waits at most 30 s to connect and 300 s for the reply, which also bounds how long a
		// synchronous MDN may take.
		con.setConnectTimeout(30000);
		con.setReadTimeout(300000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		return con;
	}

	/** posts the message and takes its synchronous MDN, if one was asked for */
	private void post(AS2Message m, Partnership p, MimeBodyPart part) throws IOException, BridgeGateAS2Exception
	{
		// Thrown as IOException, so a partnership without a URL takes the same retry path as a
		// network failure.
		if (p.getAttribute("as2_url") == null)
			throw new IOException("No as2_url in partnership " + p.getName());
		byte[] body = AS2Util.rawContent(part);
		HttpURLConnection con = open(p.getAttribute("as2_url"));
		try
		{
			// Every message header, the MDN request ones included, becomes a request header. The
			// part's own Content-Type, transfer encoding and disposition are set after.
			for (java.util.Enumeration<?> e = m.getHeaders().getAllHeaders(); e.hasMoreElements();)
			{
				javax.mail.Header h = (javax.mail.Header) e.nextElement();
				con.setRequestProperty(h.getName(), h.getValue());
			}
			con.setRequestProperty("Content-Type", part.getContentType());
			if (AS2Util.wireEncoding(part) != null)
				con.setRequestProperty("Content-Transfer-Encoding", AS2Util.wireEncoding(part));
			if (part.getHeader("Content-Disposition", null) != null)
				con.setRequestProperty("Content-Disposition", part.getHeader("Content-Disposition", null));
			con.setFixedLengthStreamingMode(body.length);
			// the asynchronous MDN may come back before this answer does
			if (m.getHeader("Disposition-Notification-To") != null && m.getHeader("Receipt-Delivery-Option") != null)
				awaitingMDN.put(m.getMessageID(), m);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body);
			}
			// Any status outside 200..299 counts as a transport failure. A 500, for example,
			// becomes IOException "HTTP 500 ..." with the error body appended, which lets handle
			// retry it.
			int code = con.getResponseCode();
			if (code < 200 || code > 299)
			{
				// Drops the entry added above so that a rejected post leaves nothing waiting for
				// an MDN.
				awaitingMDN.remove(m.getMessageID());
				String answer = con.getErrorStream() == null ? "" : new String(con.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
				throw new IOException("HTTP " + code + " " + con.getResponseMessage() + " " + answer.trim());
			}
			byte[] answer;
			try (InputStream in = con.getInputStream())
			{
				answer = in.readAllBytes();
			}
			Map<String, Serializable> d = data(m);
			d.put("BYTES", String.valueOf(body.length));
			publish(AS2ServerEvent.AS2_MESSAGE_SEND_SUCCESS, "Sent " + m.getMessageID() + " to " + p.getAttribute("as2_url"), m, null, d);
			LogManager.getLogManager().log(Level.FINE, "Sent " + m.getMessageID() + " (" + fileKey(m) + ") to " + p.getAttribute("as2_url"));
			// There are three cases. With no Disposition-Notification-To, no MDN is expected.
			// Without Receipt-Delivery-Option, the MDN is the reply body. With both, nothing more
			// happens here, and receiveAsyncMDN completes the message later.
			if (m.getHeader("Disposition-Notification-To") == null)
				publish(AS2ServerEvent.AS2_NO_MDN_IS_REQUESTED, null, m, null, data(m));
			else if (m.getHeader("Receipt-Delivery-Option") == null)
			{
				MimeBodyPart mdn = AS2Util.fromHttp(con.getContentType(), con.getHeaderField("Content-Transfer-Encoding"), answer);
				receiveMDN(getSession(), m, mdn, con.getHeaderField("Message-ID"));
			}
		}
		catch (IOException e)
		{
			// An I/O failure at any point after registration, including while reading the reply,
			// removes the waiting entry before the exception reaches handle.
			awaitingMDN.remove(m.getMessageID());
			throw e;
		}
		catch (javax.mail.MessagingException e)
		{
			throw new WrappedException(e);
		}
		finally
		{
			con.disconnect();
		}
	}

	/** the fields of the disposition notification in an MDN (its signed content when signed) */
	public static Map<String, String> dispositionFields(MimeBodyPart report) throws BridgeGateAS2Exception
	{
		// Keys are the lower-cased field names of the disposition-notification part, and values
		// are taken after the first colon. So Original-Message-ID: <a@b> gives original-message-id
		// -> <a@b>. A line with no colon, or one starting with one, is skipped, and a repeated
		// name keeps its last value.
		Map<String, String> fields = new HashMap<String, String>();
		try
		{
			MimeMultipart mm = (MimeMultipart) report.getContent();
			for (int i = 0; i < mm.getCount(); i++)
			{
				BodyPart bp = mm.getBodyPart(i);
				if (bp.isMimeType("message/disposition-notification"))
					try (InputStream in = bp.getInputStream())
					{
						for (String line : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\r?\n"))
							if (line.indexOf(':') > 0)
								fields.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT), line.substring(line.indexOf(':') + 1).trim());
					}
			}
		}
		catch (IOException | javax.mail.MessagingException | ClassCastException e)
		{
			throw new WrappedException("Not an MDN: " + e.getMessage(), e);
		}
		return fields;
	}

	/** true when the part is an MDN (a disposition report, signed or not) */
	public static boolean isMDN(MimeBodyPart part)
	{
		try
		{
			MimeBodyPart report = AS2Util.isSigned(part) ? AS2Util.signedContent(part) : part;
			return report.isMimeType("multipart/report");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** an asynchronous MDN for a message this server sent; false when no message waits for it */
	public static boolean receiveAsyncMDN(Session session, MimeBodyPart part, String mdnMessageID) throws BridgeGateAS2Exception
	{
		MimeBodyPart report;
		try
		{
			report = AS2Util.isSigned(part) ? AS2Util.signedContent(part) : part;
		}
		catch (javax.mail.MessagingException e)
		{
			throw new WrappedException(e);
		}
		// The entry is removed as it matches, so a second MDN for the same message returns false.
		// A report without original-message-id looks up the string null and also finds nothing.
		AS2Message m = awaitingMDN.remove(String.valueOf(dispositionFields(report).get("original-message-id")));
		if (m == null)
			return false;
		receiveMDN(session, m, part, mdnMessageID);
		return true;
	}

	/** verifies the MDN of a message sent, stores it and publishes it */
	static void receiveMDN(Session session, AS2Message m, MimeBodyPart part, String mdnMessageID) throws BridgeGateAS2Exception
	{
		// The receiver's x509_alias_signing certificate verifies the MDN. A failed check is logged
		// and kept in the Exception attribute, but the unverified content is still parsed, stored
		// and published.
		AS2MessageMDN mdn = new AS2MessageMDN(m);
		mdn.setMessageID(mdnMessageID);
		mdn.setData(part);
		Partnership p = m.getPartnership();
		boolean verified = false;
		MimeBodyPart report = part;
		try
		{
			if (AS2Util.isSigned(part))
			{
				JKSCertificateFactory certs = (JKSCertificateFactory) session.getComponent("certificates");
				try
				{
					report = AS2Util.verify(part, certs.getCertificate(p.getReceiverID("x509_alias_signing")));
					verified = true;
				}
				catch (BridgeGateAS2Exception e)
				{
					report = AS2Util.signedContent(part);
					mdn.setAttribute("Exception", e.getMessage());
					LogManager.getLogManager().log(Level.WARNING, "MDN of " + m.getMessageID() + ": " + e.getMessage());
				}
			}
		}
		catch (javax.mail.MessagingException e)
		{
			throw new WrappedException(e);
		}
		Map<String, String> fields = dispositionFields(report);
		mdn.setAttribute("ORIGINAL_MESSAGE_ID", fields.get("original-message-id"));
		mdn.setAttribute("DISPOSITION", fields.get("disposition"));
		mdn.setAttribute("MIC", fields.get("received-content-mic"));
		// A differing MIC, compared with case ignored, only logs a warning. An MDN without
		// received-content-mic is not compared at all.
		if (fields.get("received-content-mic") != null && !fields.get("received-content-mic").equalsIgnoreCase(m.getAttribute("MIC")))
			LogManager.getLogManager().log(Level.WARNING, "MDN of " + m.getMessageID() + ": MIC " + fields.get("received-content-mic") + " is not " + m.getAttribute("MIC"));
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(MDNFileModule.OPTION_MDN, mdn);
		try
		{
			// A storage failure is handed to terminate, and the MDN events still go out, without
			// file name and location when storage set none.
			session.getProcessor().handle(StorageModule.DO_STOREMDN, m, options);
		}
		catch (BridgeGateAS2Exception e)
		{
			e.terminate();
		}
		Map<String, Serializable> d = data(m);
		if (mdn.getAttribute("MDN_FILENAME") != null)
		{
			d.put("MDN_FILENAME", mdn.getAttribute("MDN_FILENAME"));
			d.put("MDN_FILELOCATION", mdn.getAttribute("MDN_FILELOCATION"));
		}
		LogManager.getLogManager().log(Level.FINE, "MDN of " + m.getMessageID() + ": " + mdn.getAttribute("DISPOSITION") + (verified ? " (signature verified)" : ""));
		publish(AS2ServerEvent.AS2_MDN_RECEIVED, "MDN " + mdn.getAttribute("DISPOSITION"), m, mdn, d);
		// The verified-signature event follows the received event, and only when verification
		// succeeded.
		if (verified)
			publish(AS2ServerEvent.AS2_MDN_VERIFIED_SIGNATURE, null, m, mdn, d);
	}
}
