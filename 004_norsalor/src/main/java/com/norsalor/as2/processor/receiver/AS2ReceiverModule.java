/*
 * run starts an HTTP or HTTPS server whose single context sends every request to exchange.
 * exchange chooses between a plain health answer, control for the engine's requests and receive
 * for AS2 traffic. receive builds an AS2Message from the request headers, settles its partnership
 * and opens the body through open and step, publishing an event for each stage. It then stores the
 * message through the session processor and builds, stores and returns or posts the MDN. A
 * one-slot disposition array is shared through these steps, so a failure leaves the text of the
 * stage that failed for the MDN.
 */
package com.norsalor.as2.processor.receiver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Publisher;
import com.norsalor.as2.app.AS2Server;
import com.norsalor.as2.cert.JKSCertificateFactory;
import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.AS2MessageMDN;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.partner.Partnership;
import com.norsalor.as2.processor.BaseProcessorModule;
import com.norsalor.as2.processor.sender.AS2SenderModule;
import com.norsalor.as2.processor.storage.MDNFileModule;
import com.norsalor.as2.processor.storage.StorageModule;
import com.norsalor.as2.util.AS2Util;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The AS2 server's HTTP (transport_type http) or HTTPS (https, keys from the certificates) listener
 * on port. A POST that carries an AS2 message is taken apart for its partnership (AS2-From, AS2-To;
 * an unknown pair is refused with 403 and kept in errordir): decrypted, decompressed, its
 * signature verified, its data stored ("store") and answered with an MDN, signed when the sender
 * asks for a signed receipt, in the answer or posted to Receipt-Delivery-Option. A POST that
 * carries an MDN goes to the sender's waiting message. Without AS2 headers, the paths /ping, /pdc,
 * /check, /addToAS2Stats and /clearstats answer the engine's AS2Connection.
 */
public class AS2ReceiverModule extends BaseProcessorModule implements Runnable
{
	/**
	 * Base disposition. Failures append "/error: ..." to it, e.g. a decryption failure gives
	 * "automatic-action/MDN-sent-automatically; processed/error: decryption-failed".
	 */
	private static final String PROCESSED = "automatic-action/MDN-sent-automatically; processed";

	public void init(com.norsalor.as2.Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		super.init(session, parameters);
		// run parses port, so a missing port fails here at init rather than later on the listener
		// thread.
		if (parameters.get("port") == null)
			throw new BridgeGateAS2Exception("port is required");
	}

	@Override
	public String getName() { return "AS2ReceiverModule[" + param("transport_type", "http") + ":" + param("port", "") + "]"; }

	/**
	 * Never takes actions from the processor; all of its work runs through run.
	 */
	public boolean canHandle(String action, Message msg, Map<Object, Object> options) { return false; }
	public void handle(String action, Message msg, Map<Object, Object> options) { }

	@Override
	public void run()
	{
		HttpServer server = null;
		// Ten worker threads serve exchanges; the 50 passed to create below is the connection
		// backlog.
		ExecutorService pool = Executors.newFixedThreadPool(10);
		try
		{
			InetSocketAddress addr = new InetSocketAddress(Integer.parseInt(param("port", "")));
			if ("https".equalsIgnoreCase(param("transport_type", "http")))
			{
				HttpsServer s = HttpsServer.create(addr, 50);
				// HTTPS needs the session component named certificates to be a
				// JKSCertificateFactory. Its SSL context supplies the server's keys.
				s.setHttpsConfigurator(new HttpsConfigurator(((JKSCertificateFactory) getSession().getComponent("certificates")).getSSLContext()));
				server = s;
			}
			else
				server = HttpServer.create(addr, 50);
			server.createContext("/", this::exchange);
			server.setExecutor(pool);
			server.start();
			LogManager.getLogManager().log(Level.FINE, getName() + " listening");
			// Keeps the thread alive until it is interrupted. An interrupt during sleep lands in
			// the catch below, which restores the flag.
			while (!Thread.currentThread().isInterrupted())
				Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			LogManager.getLogManager().log(Level.ERROR, getName() + " could not listen: " + e.getMessage());
		}
		finally
		{
			// Stops at once without a grace delay; shutdownNow then interrupts the workers still
			// running.
			if (server != null)
				server.stop(0);
			pool.shutdownNow();
		}
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		// HttpExchange reads -1 as "no body", while 0 would mean chunked. So an empty text gives a
		// response without a body.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}

	private void exchange(HttpExchange ex) throws IOException
	{
		try
		{
			// The body is read in full before routing, so every branch sees the same bytes.
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			// Only the last path segment counts, lower-cased: /as2/Ping and /ping both give ping.
			String last = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
			// Reads as (no AS2-From and not POST) or ping. Any GET without AS2 headers gets 200
			// OK, and so does any path ending in ping, even with AS2-From. A POST without AS2-From
			// goes to control, and when control doesn't know the path it falls through to receive.
			if (ex.getRequestHeaders().getFirst("AS2-From") == null && !"POST".equals(ex.getRequestMethod()) || last.equals("ping"))
				answer(ex, 200, "200 OK");
			else if (ex.getRequestHeaders().getFirst("AS2-From") == null && control(ex, last, body))
				return;
			else
				receive(ex, body);
		}
		catch (Exception e)
		{
			LogManager.getLogManager().log(Level.ERROR, getName() + ": " + e.getMessage());
			// Any failure, including one inside receive after part of the work is done, is logged
			// and answered with 500 and the exception message.
			answer(ex, 500, String.valueOf(e.getMessage()));
		}
		finally
		{
			// Closes the exchange on every path, which also ends its streams.
			ex.close();
		}
	}

	// ---- the engine's requests ----

	private static String readUTF(byte[] body) throws IOException
	{
		// The engine sends each payload as one modified-UTF string behind DataOutput's two-byte
		// length prefix, so a payload holds at most 65535 encoded bytes.
		return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
	}

	private boolean control(HttpExchange ex, String path, byte[] body) throws Exception
	{
		switch (path)
		{
			case "pdc":
				// pdc carries an AS2ServerEvent as JSON. The session's partnership factory must be
				// a BridgeGateRemoteEventConsumer to apply it.
				AS2ServerEvent e = new ObjectMapper().readValue(readUTF(body), AS2ServerEvent.class);
				try
				{
					((BridgeGateRemoteEventConsumer) getSession().getPartnershipFactory()).consumeEvent(e);
				}
				catch (RuntimeException re)
				{
					// A failure applying the event is only logged, so the answer below still
					// reports whether the partnership exists.
					LogManager.getLogManager().log(Level.WARNING, "PDC " + e.getDetail() + ": " + re);
				}
				// The expected name joins account, detail and direction, e.g. 42, X and IN give
				// 42-X-IN. NO PARTNERSHIP is still sent with status 200, so the engine reads the
				// outcome from the text.
				String name = e.getData("ACCOUNT_ID") + "-" + e.getDetail() + "-" + e.getData("DIRECTION");
				answer(ex, 200, getSession().getPartnershipFactory().getPartnership(name) != null ? "200 OK" : "NO PARTNERSHIP " + name);
				return true;
			case "check":
				// The body is a JSON string in modified UTF, like the other control bodies.
				answer(ex, 200, check(new ObjectMapper().readValue(readUTF(body), String.class)));
				return true;
			case "addtoas2stats":
				// The errors arrive as one ~-separated string. Empty pieces from a leading,
				// trailing or doubled ~ are skipped.
				for (String error : new ObjectMapper().readValue(readUTF(body), String.class).split("~"))
					if (!error.isEmpty())
						AS2Server.addError(error);
				answer(ex, 200, "200 OK");
				return true;
			case "clearstats":
				AS2Server.clearStats();
				answer(ex, 200, "200 OK");
				return true;
			default:
				// Unknown paths return false, so exchange passes the request to receive.
				return false;
		}
	}

	/** "~FILE~WHAT": MESSAGE_SENT, MDN_RCVD, REMOVE, or the event of MSG_RCVD, MDN_RCVD_EVENT, MDN_SENT_EVENT */
	private static String check(String request) throws IOException
	{
		// The key lies between an optional leading ~ and the last ~. E.g. "~a.edi~MESSAGE_SENT"
		// has sep 6, so the key is substring(1, 6) = "a.edi" and the kind is "MESSAGE_SENT".
		int sep = request.lastIndexOf('~');
		// With no ~ at all, sep is -1, the key is empty and the whole request is read as the kind.
		String key = request.substring(request.startsWith("~") ? 1 : 0, Math.max(sep, 0)), what = request.substring(sep + 1);
		switch (what)
		{
			case "MESSAGE_SENT":
				// NOT YET, rather than an error, lets the caller ask again later.
				return AS2Server.checkProcessedMap(key, "AS2_MESSAGE_SEND_SUCCESS") ? "200 OK" : "NOT YET";
			case "MDN_RCVD":
				return AS2Server.checkProcessedMap(key, "AS2_MDN_RECEIVED") ? "200 OK" : "NOT YET";
			case "REMOVE":
				AS2Server.updateProcessedMap(key, null, "remove");
				return "200 OK";
			case "MSG_RCVD":
				AS2ServerEvent msgEvent = AS2Server.getEvent(key);
				// Found only when the stored event's type has the receive-success bit. The reply
				// is "200 OK~~~" followed by the four fields.
				return msgEvent == null || (msgEvent.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS) == 0 ? "NOT FOUND" : "200 OK~~~" + fields(msgEvent);
			case "MDN_RCVD_EVENT":
			case "MDN_SENT_EVENT":
				int type = what.equals("MDN_SENT_EVENT") ? AS2ServerEvent.AS2_MDN_SENT : AS2ServerEvent.AS2_MDN_RECEIVED;
				AS2ServerEvent mdnEvent = null;
				// Entries of the form ORIGINAL_MESSAGE_ID~id point to the event of that message
				// ID; 20 is the length of that prefix. The last entry with a stored event wins,
				// and without one the key itself is looked up.
				for (String entry : AS2Server.getProcessedEventList(key).toArray(new String[0]))
					if (entry.startsWith("ORIGINAL_MESSAGE_ID~") && AS2Server.getEvent(entry.substring(20)) != null)
						mdnEvent = AS2Server.getEvent(entry.substring(20));
				if (mdnEvent == null)
					mdnEvent = AS2Server.getEvent(key);
				// The event must carry an MDN and have the bit of the kind asked for.
				if (mdnEvent == null || mdnEvent.getMdn() == null || (mdnEvent.getType() & type) == 0)
					return "NOT FOUND";
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The whole event is Java-serialized and Base64-encoded as a fifth field.
				// AS2MessageMDN's writeObject keeps the MDN's MIME data in it, while the message's
				// data is dropped.
				try (ObjectOutputStream out = new ObjectOutputStream(bytes))
				{
					out.writeObject(mdnEvent);
				}
				return "200 OK~~~" + fields(mdnEvent) + "~" + Base64.getEncoder().encodeToString(bytes.toByteArray());
			default:
				return "UNKNOWN " + what;
		}
	}

	private static String fields(AS2ServerEvent e)
	{
		Partnership p = e.getMessage() == null ? null : e.getMessage().getPartnership();
		// The four fields, in order, are content disposition, as2_url, x509_alias_https and
		// source_ip. A missing message, partnership or value gives an empty field.
		return text(e.getData("AS2_CONTENT_DISPOSITION")) + "~" + text(p == null ? null : p.getAttribute("as2_url")) + "~"
				+ text(p == null ? null : p.getAttribute("x509_alias_https")) + "~" + text(e.getMessage() == null ? null : e.getMessage().getAttribute("source_ip"));
	}

	/**
	 * A ~ inside a value becomes -, so no value can split into extra fields.
	 */
	private static String text(Object o) { return o == null ? "" : String.valueOf(o).replace("~", "-"); }

	// ---- AS2 messages ----

	/** the inbound partnership of the sender and receiver IDs (one named *-IN first) */
	private Partnership partnership(AS2Message msg) throws BridgeGateAS2Exception
	{
		// Both as2_id values must be present, and every non-null ID the message carries must equal
		// the partnership's. A partnership named ...-IN is returned at once; otherwise the first
		// match in list order is kept. E.g. P-OUT and P-IN with the same IDs give P-IN.
		Partnership any = null;
		for (Partnership p : getSession().getPartnershipFactory().getPartnerships())
			if (msg.getPartnership().getSenderID("as2_id") != null && msg.getPartnership().getReceiverID("as2_id") != null
					&& Partnership.matches(p.getSenderIDs(), msg.getPartnership().getSenderIDs())
					&& Partnership.matches(p.getReceiverIDs(), msg.getPartnership().getReceiverIDs()))
			{
				if (p.getName() != null && p.getName().endsWith("-IN"))
					return p;
				if (any == null)
					any = p;
			}
		return any;
	}

	private void receive(HttpExchange ex, byte[] body) throws Exception
	{
		Headers rh = ex.getRequestHeaders();
		AS2Message msg = new AS2Message();
		// Every value of every request header is copied, so repeated headers keep all their
		// values.
		for (Map.Entry<String, List<String>> h : rh.entrySet())
			for (String v : h.getValue())
				msg.getHeaders().addHeader(h.getKey(), v);
		msg.setMessageID(rh.getFirst("Message-ID"));
		// AS2-From becomes the sender's as2_id and AS2-To the receiver's, unquoted. These two IDs
		// are all that partnership() matches on.
		msg.getPartnership().getSenderIDs().put("as2_id", AS2Util.unquote(rh.getFirst("AS2-From")));
		msg.getPartnership().getReceiverIDs().put("as2_id", AS2Util.unquote(rh.getFirst("AS2-To")));
		// The sender's address is kept for the source_ip field that check reports.
		msg.setAttribute("source_ip", ex.getRemoteAddress().getAddress().getHostAddress());
		MimeBodyPart part = AS2Util.fromHttp(rh.getFirst("Content-Type"), rh.getFirst("Content-Transfer-Encoding"), body);
		// An MDN posted here answers one of the messages this server sent. It gets 200 when a
		// waiting message took it and 404 otherwise, and it is never stored as a received message.
		if (AS2SenderModule.isMDN(part))
		{
			boolean known = AS2SenderModule.receiveAsyncMDN(getSession(), part, rh.getFirst("Message-ID"));
			answer(ex, known ? 200 : 404, known ? "MDN received" : "No message waits for this MDN");
			return;
		}
		Partnership p = partnership(msg);
		// An unknown sender/receiver pair gets no MDN. The raw body is kept in the error
		// directory, two failure events are published and the answer is 403.
		if (p == null)
		{
			String text = "Unknown AS2 partnership: from " + rh.getFirst("AS2-From") + " to " + rh.getFirst("AS2-To");
			LogManager.getLogManager().log(Level.WARNING, text + " (" + msg.getMessageID() + ") refused");
			File err = keepError(msg, body);
			Publisher.publishGetEvent(AS2ServerEvent.AS2_MISSING_PARTNERSHIP, err.getParent(), err.getName(), "", msg);
			Publisher.publishGetEvent(AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL, err.getParent(), err.getName(), "", msg);
			answer(ex, 403, text);
			return;
		}
		// Copying the partnership's name, attributes and IDs into the message lets open find the
		// certificate aliases and lets storage find its settings. Partnership IDs overwrite header
		// IDs under the same key.
		msg.getPartnership().setName(p.getName());
		msg.getPartnership().getAttributes().putAll(p.getAttributes());
		msg.getPartnership().getSenderIDs().putAll(p.getSenderIDs());
		msg.getPartnership().getReceiverIDs().putAll(p.getReceiverIDs());
		// A one-element array, so that open can record the current stage's failure text. The text
		// stays as it is when that stage throws.
		String[] disposition = { PROCESSED };
		String mic = null;
		try
		{
			mic = open(msg, part, disposition);
			// Storing goes through the session processor, which runs every module that accepts
			// DO_STORE.
			getSession().getProcessor().handle(StorageModule.DO_STORE, msg, new HashMap<Object, Object>());
			LogManager.getLogManager().log(Level.FINE, "Received " + msg.getMessageID() + " from " + rh.getFirst("AS2-From") + " into " + msg.getAttribute("INBOX_FILENAME"));
			Publisher.publishGetEvent(AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS, msg.getAttribute("INBOX_FILEPATH"), msg.getAttribute("INBOX_FILENAME"),
					msg.getAttribute("AS2_CONTENT_DISPOSITION"), msg);
		}
		catch (Exception e)
		{
			// A failure after open has finished, e.g. while storing, finds the plain PROCESSED and
			// turns it into unexpected-processing-error. A failure inside open keeps its stage's
			// text, and the receipt still goes out with that failure disposition.
			if (disposition[0].equals(PROCESSED))
				disposition[0] = PROCESSED + "/error: unexpected-processing-error";
			msg.setAttribute("Exception", e.getMessage());
			LogManager.getLogManager().log(Level.ERROR, "Message " + msg.getMessageID() + ": " + e.getMessage());
			File err = keepError(msg, body);
			Publisher.publishGetEvent(AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL, err.getParent(), err.getName(), "", msg);
		}
		// Without Disposition-Notification-To the sender wants no receipt, so an empty 200 ends
		// the exchange, even after a failure.
		if (rh.getFirst("Disposition-Notification-To") == null)
		{
			answer(ex, 200, "");
			return;
		}
		// mic stays null when open failed before computing it, and the MDN then carries no
		// Received-Content-MIC.
		AS2MessageMDN mdn = createMDN(msg, disposition[0], mic);
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(MDNFileModule.OPTION_MDN, mdn);
		try
		{
			// A BridgeGateAS2Exception from storing the MDN goes to terminate and does not keep
			// the receipt from being sent.
			getSession().getProcessor().handle(StorageModule.DO_STOREMDN, msg, options);
		}
		catch (BridgeGateAS2Exception e)
		{
			e.terminate();
		}
		MimeBodyPart data = mdn.getData();
		String async = rh.getFirst("Receipt-Delivery-Option");
		if (async != null)
		{
			answer(ex, 200, "");
			// The 200 goes out first and the MDN is posted on its own thread, so the sender's
			// request isn't held open while the receipt travels to Receipt-Delivery-Option.
			new Thread(() -> postMDN(async, msg, mdn), "AS2 async MDN").start();
			return;
		}
		// A synchronous MDN is the HTTP response itself. Content-Transfer-Encoding is set only
		// when AS2Util.wireEncoding returns one.
		byte[] raw = AS2Util.rawContent(data);
		mdnHeaders(msg, mdn).forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.getResponseHeaders().set("Content-Type", data.getContentType());
		if (AS2Util.wireEncoding(data) != null)
			ex.getResponseHeaders().set("Content-Transfer-Encoding", AS2Util.wireEncoding(data));
		ex.sendResponseHeaders(200, raw.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(raw);
		}
		// MDN_SENT is published only after the body has been written.
		publishMDN(AS2ServerEvent.AS2_MDN_SENT, msg, mdn);
	}

	/** decrypts, decompresses and verifies the part into the message's data; the MIC of what was signed */
	private String open(AS2Message msg, MimeBodyPart part, String[] disposition) throws Exception
	{
		Partnership p = msg.getPartnership();
		JKSCertificateFactory certs = (JKSCertificateFactory) getSession().getComponent("certificates");
		String mic = null;
		// The order is decrypt, decompress, verify, then decompress again. A body compressed after
		// signing is caught by the first check, and one compressed before signing by the second.
		if (AS2Util.isEncrypted(part))
		{
			// Set before the stage runs, so a throw leaves decryption-failed for the MDN.
			disposition[0] = PROCESSED + "/error: decryption-failed";
			// Decrypts with this side's certificate and private key, under the receiver's
			// x509_alias_encryption alias.
			String alias = p.getReceiverID("x509_alias_encryption");
			// in is a copy of part that the lambda can capture, since part is reassigned.
			MimeBodyPart in = part;
			part = step(() -> AS2Util.decrypt(in, certs.getCertificate(alias), certs.getPrivateKey(alias)), AS2ServerEvent.DECRYPTED_DATA,
					AS2ServerEvent.UNABLE_TO_DECRYPT_DATA, msg);
		}
		if (AS2Util.isCompressed(part))
			part = decompress(part, msg, disposition);
		if (AS2Util.isSigned(part))
		{
			disposition[0] = PROCESSED + "/error: authentication-failed";
			// The MIC is taken over the signed content before verifying. Its algorithm is read
			// from Disposition-Notification-Options, with sha1 as the fallback.
			mic = AS2Util.mic(AS2Util.signedContent(part), AS2Util.askedMicalg(msg.getHeader("Disposition-Notification-Options"), "sha1"));
			// The signature is checked against the sender's certificate under x509_alias_signing.
			String alias = p.getSenderID("x509_alias_signing");
			MimeBodyPart in = part;
			part = step(() -> AS2Util.verify(in, certs.getCertificate(alias)), AS2ServerEvent.VERIFIED_SIGNATURE, AS2ServerEvent.UNABLE_TO_VERIFY_SIGNATURE, msg);
		}
		else
			mic = AS2Util.mic(part, AS2Util.askedMicalg(msg.getHeader("Disposition-Notification-Options"), "sha1"));
		if (AS2Util.isCompressed(part))
			part = decompress(part, msg, disposition);
		// All stages passed, so the disposition goes back to the plain processed text.
		disposition[0] = PROCESSED;
		msg.setData(part);
		// The inner part's Content-Disposition is preferred over the HTTP header. It is stored for
		// events and for check's first field.
		String cd = part.getHeader("Content-Disposition", null) != null ? part.getHeader("Content-Disposition", null) : msg.getHeader("Content-Disposition");
		if (cd != null)
			msg.setAttribute("AS2_CONTENT_DISPOSITION", cd);
		return mic;
	}

	private static MimeBodyPart decompress(MimeBodyPart in, AS2Message msg, String[] disposition) throws Exception
	{
		// Set before decompressing, so a throw leaves decompression-failed.
		disposition[0] = PROCESSED + "/error: decompression-failed";
		return step(() -> AS2Util.decompress(in), AS2ServerEvent.DECOMPRESSED_DATA, AS2ServerEvent.UNABLE_TO_DECOMPRESS_DATA, msg);
	}

	private interface Step
	{
		MimeBodyPart run() throws Exception;
	}

	/**
	 * Runs one stage and publishes its done event on success. On failure it stores the exception
	 * text in the Exception attribute, publishes the failed event and rethrows, so receive's catch
	 * picks the disposition text.
	 */
	private static MimeBodyPart step(Step s, int done, int failed, AS2Message msg) throws Exception
	{
		try
		{
			MimeBodyPart out = s.run();
			Publisher.publishGetEvent(done, null, null, null, msg);
			return out;
		}
		catch (Exception e)
		{
			msg.setAttribute("Exception", e.getMessage());
			Publisher.publishGetEvent(failed, null, null, null, msg);
			throw e;
		}
	}

	private File keepError(AS2Message msg, byte[] body) throws IOException
	{
		StringBuilder name = new StringBuilder();
		// The file name joins the values of the errorformat keys with -, replacing characters that
		// Windows forbids in file names with _. E.g. values A, B and <id@host> give A-B-_id@host_.
		for (String key : param("errorformat", "sender.as2_id, receiver.as2_id, headers.message-id").split(","))
			name.append(name.length() == 0 ? "" : "-").append(String.valueOf(AS2Util.value(key, msg)).replaceAll("[\\\\/:*?\"<>|]", "_"));
		// The default directory is inbox/error under the session's base directory.
		File f = new File(param("errordir", getSession().getBaseDirectory() + File.separator + "inbox" + File.separator + "error"), name.toString());
		f.getParentFile().mkdirs();
		// The raw HTTP body is written as received, still encrypted or signed. The same name
		// overwrites an earlier file.
		Files.write(f.toPath(), body);
		return f;
	}

	/** the MDN of a message received: a disposition report, signed when the sender asks for pkcs7-signature */
	private AS2MessageMDN createMDN(AS2Message msg, String disposition, String mic) throws Exception
	{
		Partnership p = msg.getPartnership();
		AS2MessageMDN mdn = new AS2MessageMDN(msg);
		// A message with sender and receiver swapped, used only so generateMessageID sees the
		// MDN's direction.
		AS2Message reply = new AS2Message();
		reply.getPartnership().getSenderIDs().put("as2_id", p.getReceiverID("as2_id"));
		reply.getPartnership().getReceiverIDs().put("as2_id", p.getSenderID("as2_id"));
		mdn.setMessageID(AS2Util.generateMessageID(reply));
		mdn.setAttribute("ORIGINAL_MESSAGE_ID", msg.getMessageID());
		mdn.setAttribute("DISPOSITION", disposition);
		if (mic != null)
			mdn.setAttribute("MIC", mic);
		// A multipart/report with a human-readable text part followed by the machine-readable
		// disposition-notification part.
		MimeMultipart report = new MimeMultipart("report");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("The AS2 message " + msg.getMessageID() + " from " + p.getSenderID("as2_id") + " to " + p.getReceiverID("as2_id") + " was received on "
				+ new Date() + ".\r\nDisposition: " + disposition + "\r\n");
		report.addBodyPart(text);
		// The fields are joined with CRLF; Received-Content-MIC is added only when a MIC exists.
		String fields = "Reporting-UA: BridgeGate AS2 Server@" + AS2Util.hostName() + "\r\n" + "Original-Recipient: rfc822; " + p.getReceiverID("as2_id") + "\r\n"
				+ "Final-Recipient: rfc822; " + p.getReceiverID("as2_id") + "\r\n" + "Original-Message-ID: " + msg.getMessageID() + "\r\n" + "Disposition: "
				+ disposition + "\r\n" + (mic == null ? "" : "Received-Content-MIC: " + mic + "\r\n");
		MimeBodyPart dn = new MimeBodyPart();
		dn.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(fields.getBytes(StandardCharsets.US_ASCII), "message/disposition-notification")));
		dn.setHeader("Content-Type", "message/disposition-notification");
		dn.setHeader("Content-Transfer-Encoding", "7bit");
		report.addBodyPart(dn);
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(report);
		// The report's own content type gains report-type=disposition-notification before it is
		// set on the outer part.
		ContentType ct = new ContentType(report.getContentType());
		ct.setParameter("report-type", "disposition-notification");
		part.setHeader("Content-Type", ct.toString());
		part = AS2Util.settle(part);
		String options = msg.getHeader("Disposition-Notification-Options");
		// Signs only when the options mention pkcs7-signature, in any case. It uses this side's
		// x509_alias_signing key and the asked micalg, with sha1 as the fallback.
		if (options != null && options.toLowerCase(Locale.ROOT).contains("pkcs7-signature"))
		{
			JKSCertificateFactory certs = (JKSCertificateFactory) getSession().getComponent("certificates");
			String alias = p.getReceiverID("x509_alias_signing");
			part = AS2Util.sign(part, certs.getCertificate(alias), certs.getPrivateKey(alias), AS2Util.askedMicalg(options, "sha1"));
		}
		mdn.setData(part);
		return mdn;
	}

	private static Map<String, String> mdnHeaders(AS2Message msg, AS2MessageMDN mdn)
	{
		Map<String, String> h = new HashMap<String, String>();
		h.put("AS2-Version", "1.2");
		// The MDN flows back, so AS2-From is this side's (the receiver's) ID and AS2-To is the
		// original sender's.
		h.put("AS2-From", AS2Util.quote(msg.getPartnership().getReceiverID("as2_id")));
		h.put("AS2-To", AS2Util.quote(msg.getPartnership().getSenderID("as2_id")));
		h.put("Message-ID", mdn.getMessageID());
		h.put("Mime-Version", "1.0");
		return h;
	}

	/** posts an asynchronous MDN to the URL the sender gave */
	private void postMDN(String url, AS2Message msg, AS2MessageMDN mdn)
	{
		try
		{
			MimeBodyPart data = mdn.getData();
			byte[] raw = AS2Util.rawContent(data);
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			mdnHeaders(msg, mdn).forEach(con::setRequestProperty);
			con.setRequestProperty("Content-Type", data.getContentType());
			if (AS2Util.wireEncoding(data) != null)
				con.setRequestProperty("Content-Transfer-Encoding", AS2Util.wireEncoding(data));
			con.setFixedLengthStreamingMode(raw.length);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(raw);
			}
			// Any status outside 2xx counts as a failure and publishes UNABLE_TO_SEND_MDN instead
			// of MDN_SENT.
			if (con.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
			publishMDN(AS2ServerEvent.AS2_MDN_SENT, msg, mdn);
		}
		catch (Exception e)
		{
			LogManager.getLogManager().log(Level.ERROR, "Unable to send the MDN of " + msg.getMessageID() + " to " + url + ": " + e.getMessage());
			publishMDN(AS2ServerEvent.AS2_UNABLE_TO_SEND_MDN, msg, mdn);
		}
	}

	private static void publishMDN(int type, AS2Message msg, AS2MessageMDN mdn)
	{
		// The event description carries the disposition, e.g. "MDN
		// automatic-action/MDN-sent-automatically; processed".
		AS2ServerEvent e = new AS2ServerEvent(type, "MDN " + mdn.getAttribute("DISPOSITION"), new Date());
		e.setMessage(msg);
		e.setMdn(mdn);
		// File fields are added only when storage set them on the message or on the MDN.
		if (msg.getAttribute("INBOX_FILENAME") != null)
		{
			e.setData("INBOX_FILEPATH", msg.getAttribute("INBOX_FILEPATH"));
			e.setData("INBOX_FILENAME", msg.getAttribute("INBOX_FILENAME"));
		}
		if (mdn.getAttribute("MDN_FILENAME") != null)
		{
			e.setData("MDN_FILENAME", mdn.getAttribute("MDN_FILENAME"));
			e.setData("MDN_FILELOCATION", mdn.getAttribute("MDN_FILELOCATION"));
		}
		Publisher.publishEvent(e, Publisher.GETEVENTS_TOPIC);
	}
}
