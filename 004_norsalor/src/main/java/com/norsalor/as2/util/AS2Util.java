/*
 * Wraps BouncyCastle S/MIME and JavaMail for the AS2 modules. It builds and unwraps signed,
 * enveloped and compressed parts, computes message integrity checks, moves MIME parts between
 * their serialized form and an HTTP body, and fills $...$ templates from message values. sign,
 * encrypt and compress pass their output through settle, so each returns a part reparsed from its
 * own bytes. rawContent and wireEncoding then read such a settled part to give the HTTP body and
 * the transfer encoding it goes out with. Library failures come back as WrappedException; rule
 * failures, such as a signature that does not verify, come back as BridgeGateAS2Exception.
 */
package com.norsalor.as2.util;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.WrappedException;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.message.MessageMDN;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * The AS2 modules' S/MIME work on BouncyCastle (sign, verify, encrypt, decrypt, compress,
 * message integrity check), MIME parts to and from HTTP, and the $...$ file name templates.
 */
public class AS2Util
{
	/**
	 * Runs once, when the class loads, so the "BC" provider that the signing, verifying,
	 * encrypting and decrypting builders name is registered before any of them runs.
	 */
	static
	{
		// Checking first means a provider that other code in the JVM already added is not added a
		// second time.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Only static helpers; nothing creates an instance.
	 */
	private AS2Util()
	{
	}

	/** a new Message-ID: &lt;BRIDGEGATE-time-random@sender_receiver&gt; */
	public static String generateMessageID(Message msg)
	{
		// The timestamp only goes down to the second, so the first eight characters of a random
		// UUID keep two IDs made in the same second apart. The partnership's as2_id values form
		// the part after '@': sender "A" and receiver "B" give "...@A_B>".
		return "<BRIDGEGATE-" + new SimpleDateFormat("ddMMyyyyHHmmssZ").format(new Date()) + "-" + UUID.randomUUID().toString().substring(0, 8) + "@"
				+ msg.getPartnership().getSenderID("as2_id") + "_" + msg.getPartnership().getReceiverID("as2_id") + ">";
	}

	/** an AS2 ID as a header carries it (quoted when it has blanks) and back */
	public static String quote(String id) { return id != null && id.contains(" ") ? "\"" + id + "\"" : id; }
	/**
	 * Strips one pair of surrounding double quotes. The length check stops a lone '"' from
	 * counting as both the opening and the closing quote. Any quoted ID is stripped, not just one
	 * that quote produced.
	 */
	public static String unquote(String id) { return id != null && id.length() > 1 && id.startsWith("\"") && id.endsWith("\"") ? id.substring(1, id.length() - 1) : id; }

	/**
	 * Replaces $date.FORMAT$, $msg.KEY$ and $mdn.KEY$ (KEY as for value()) in the template; a
	 * value that is missing becomes empty and characters a file name can't hold become '_'.
	 */
	public static String format(String template, Message msg, MessageMDN mdn)
	{
		// The group takes everything between two dollar signs, so a key cannot contain '$', and a
		// '$' without a partner stays as literal text. "in/$msg.sender.as2_id$.edi" yields the
		// single key "msg.sender.as2_id".
		Matcher m = Pattern.compile("\\$([^$]+)\\$").matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			// v stays null for an unknown prefix, or when msg or mdn is null, and the placeholder
			// then becomes empty. The mdn.msg. test comes before the plain mdn. test, so
			// $mdn.msg.sender.as2_id$ reads the MDN's original message; plain mdn. keys answer
			// only mdn.attributes.NAME.
			String key = m.group(1), v = null;
			// The rest of the key is a SimpleDateFormat pattern applied to the current time. An
			// invalid pattern throws IllegalArgumentException out of format.
			if (key.startsWith("date."))
				v = new SimpleDateFormat(key.substring(5)).format(new Date());
			else if (key.startsWith("msg.") && msg != null)
				v = value(key.substring(4), msg);
			else if (key.startsWith("mdn.msg.") && mdn != null)
				v = value(key.substring(8), mdn.getMessage());
			else if (key.startsWith("mdn.") && mdn != null)
				v = key.startsWith("mdn.attributes.") ? mdn.getAttribute(key.substring(15)) : null;
			// quoteReplacement stops a '$' or '\' in a value from being read as a group reference.
			// After that, each of \ / : * ? " < > | becomes '_', so a sender ID "a/b" is written
			// as "a_b".
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.replaceAll("[\\\\/:*?\"<>|]", "_")));
		}
		// Copies the text after the last placeholder; without it the template's tail would be
		// lost.
		m.appendTail(sb);
		return sb.toString();
	}

	/** sender.ID, receiver.ID, headers.NAME, attributes.NAME or partnership.NAME of a message */
	public static String value(String key, Message msg)
	{
		// A null message gives null, which format turns into an empty string.
		if (msg == null)
			return null;
		// Only the whole key is trimmed; the name after the prefix goes to the getter exactly as
		// written.
		String k = key.trim();
		if (k.startsWith("sender."))
			return msg.getPartnership().getSenderID(k.substring(7));
		if (k.startsWith("receiver."))
			return msg.getPartnership().getReceiverID(k.substring(9));
		if (k.startsWith("headers."))
			return msg.getHeader(k.substring(8));
		if (k.startsWith("attributes."))
			return msg.getAttribute(k.substring(11));
		if (k.startsWith("partnership."))
			return msg.getPartnership().getAttribute(k.substring(12));
		// An unknown prefix yields null instead of failing.
		return null;
	}

	/** the host name for the Reporting-UA of an MDN */
	public static String hostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			// UnknownHostException is an IOException, so a host name that cannot be resolved falls
			// back to "localhost".
			return "localhost";
		}
	}

	// ---- MIME parts on the wire ----

	/** the part's bytes as MIME writes them, headers first */
	public static byte[] toBytes(MimeBodyPart part) throws BridgeGateAS2Exception
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// writeTo writes the headers and then the content in its transfer encoding. These are
			// the bytes that settle reparses and that mic digests.
			part.writeTo(out);
			return out.toByteArray();
		}
		catch (IOException | MessagingException e)
		{
			throw new WrappedException(e);
		}
	}

	/** the part read back from its own bytes, so that its headers and raw content stand as sent */
	public static MimeBodyPart settle(MimeBodyPart part) throws BridgeGateAS2Exception
	{
		try
		{
			// Parsing the part's own output gives a part whose headers and raw stream are exactly
			// those bytes, not content objects still waiting to be encoded.
			return new MimeBodyPart(new ByteArrayInputStream(toBytes(part)));
		}
		catch (MessagingException e)
		{
			throw new WrappedException(e);
		}
	}

	/**
	 * True for the two transfer encodings that getInputStream decodes. For these the HTTP body
	 * carries decoded bytes.
	 */
	private static boolean decoded(MimeBodyPart part) throws MessagingException
	{
		return "base64".equalsIgnoreCase(part.getEncoding()) || "quoted-printable".equalsIgnoreCase(part.getEncoding());
	}

	/** the content as the HTTP body carries it: binary where its transfer encoding was base64 */
	public static byte[] rawContent(MimeBodyPart settled) throws BridgeGateAS2Exception
	{
		// A base64 or quoted-printable part gives its decoded payload, which wireEncoding then
		// labels binary. Any other part gives its raw bytes unchanged.
		try (InputStream in = decoded(settled) ? settled.getInputStream() : settled.getRawInputStream())
		{
			return in.readAllBytes();
		}
		catch (IOException | MessagingException e)
		{
			throw new WrappedException(e);
		}
	}

	/** the Content-Transfer-Encoding of the HTTP body that rawContent gives, if any */
	public static String wireEncoding(MimeBodyPart settled) throws BridgeGateAS2Exception
	{
		try
		{
			// Must agree with the choice rawContent makes. Decoded content is labelled binary;
			// otherwise the part's own header is passed on, or null when the part has none.
			return decoded(settled) ? "binary" : settled.getHeader("Content-Transfer-Encoding", null);
		}
		catch (MessagingException e)
		{
			throw new WrappedException(e);
		}
	}

	/** a part from an HTTP body and its Content-Type and Content-Transfer-Encoding headers */
	public static MimeBodyPart fromHttp(String contentType, String transferEncoding, byte[] body) throws BridgeGateAS2Exception
	{
		try
		{
			InternetHeaders h = new InternetHeaders();
			// A missing Content-Type defaults to application/octet-stream, so the part can still
			// be parsed.
			h.setHeader("Content-Type", contentType == null ? "application/octet-stream" : contentType);
			if (transferEncoding != null)
				h.setHeader("Content-Transfer-Encoding", transferEncoding);
			// The body becomes the raw content under these headers, so getInputStream decodes it
			// by the transfer encoding given.
			return new MimeBodyPart(h, body);
		}
		catch (MessagingException e)
		{
			throw new WrappedException(e);
		}
	}

	public static String headerList(MimeBodyPart part) throws MessagingException
	{
		StringBuilder sb = new StringBuilder();
		for (Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements();)
		{
			Header h = (Header) e.nextElement();
			// One "Name: value" line per header, each ending in CRLF, in the part's own order.
			sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
		}
		return sb.toString();
	}

	// ---- S/MIME ----

	private static String smimeType(MimeBodyPart part) throws MessagingException
	{
		ContentType ct = new ContentType(part.getContentType());
		// The parameter is lower-cased with the root locale, so the equals checks below ignore
		// case. A part without the parameter yields "" instead of null.
		return ct.getParameter("smime-type") == null ? "" : ct.getParameter("smime-type").toLowerCase(Locale.ROOT);
	}

	public static boolean isSigned(MimeBodyPart part) throws MessagingException
	{
		// match compares only the primary type and subtype; the boundary and other parameters do
		// not matter.
		return new ContentType(part.getContentType()).match("multipart/signed");
	}

	public static boolean isEncrypted(MimeBodyPart part) throws MessagingException
	{
		ContentType ct = new ContentType(part.getContentType());
		// Both pkcs7 media type spellings count. A pkcs7 part whose smime-type is compressed-data
		// is excluded, so isEncrypted and isCompressed are never both true for one part.
		return (ct.match("application/pkcs7-mime") || ct.match("application/x-pkcs7-mime")) && !"compressed-data".equals(smimeType(part));
	}

	public static boolean isCompressed(MimeBodyPart part) throws MessagingException
	{
		// Only the smime-type parameter is checked; the media type itself is not.
		return "compressed-data".equals(smimeType(part));
	}

	/** the JCA name of a digest as the partnership or micalg names it (sha1, sha-256, SHA256, md5) */
	public static String digest(String alg)
	{
		// Null means sha1. The name is trimmed, upper-cased and stripped of hyphens: "sha-256"
		// becomes "SHA256" and then "SHA-256", and "sha1" becomes "SHA-1".
		String a = alg == null ? "sha1" : alg.trim().toUpperCase(Locale.ROOT).replace("-", "");
		if (a.equals("MD5"))
			return "MD5";
		// Any name that is not MD5 and not "SHA" followed by more text falls back to SHA-1; "SHA"
		// alone and "foo" both give SHA-1.
		return a.startsWith("SHA") && a.length() > 3 ? "SHA-" + a.substring(3) : "SHA-1";
	}

	/** the micalg name of a digest (sha1, sha-256, ...) */
	public static String micalg(String alg)
	{
		String d = digest(alg);
		// SHA-1 has its own micalg spelling, sha1. Other digests are the lower-cased JCA name:
		// "SHA-256" gives "sha-256".
		return d.equals("SHA-1") ? "sha1" : d.toLowerCase(Locale.ROOT);
	}

	/** the digest a Disposition-Notification-Options asks the MIC in (signed-receipt-micalg), else def */
	public static String askedMicalg(String options, String def)
	{
		if (options != null)
			for (String o : options.split(";"))
				if (o.trim().toLowerCase(Locale.ROOT).startsWith("signed-receipt-micalg"))
				{
					// For "signed-receipt-protocol=optional, pkcs7-signature;
					// signed-receipt-micalg=optional, sha-256, sha1" the text after '=' is split
					// on commas, and the last entry, "sha1", is returned.
					String[] v = o.substring(o.indexOf('=') + 1).split(",");
					return v[v.length - 1].trim();
				}
		// No options, or no signed-receipt-micalg option, gives the caller's default.
		return def;
	}

	public static MimeBodyPart sign(MimeBodyPart part, X509Certificate cert, PrivateKey key, String alg) throws BridgeGateAS2Exception
	{
		try
		{
			SMIMESignedGenerator gen = new SMIMESignedGenerator();
			// The signature algorithm name joins the JCA digest, minus its hyphen, with WITHRSA,
			// so "sha-256" gives SHA256WITHRSA. The key must therefore be an RSA key.
			gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build(digest(alg).replace("-", "") + "WITHRSA", key, cert));
			// Embeds the signer's certificate in the signature.
			gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			MimeMultipart mm = gen.generate(part);
			MimeBodyPart signed = new MimeBodyPart();
			signed.setContent(mm);
			// The multipart's Content-Type carries the protocol, micalg and boundary. Copying it
			// onto the wrapper part makes the header match the content before settle reparses it.
			signed.setHeader("Content-Type", mm.getContentType());
			return settle(signed);
		}
		catch (BridgeGateAS2Exception e)
		{
			// Passed on unchanged, so an exception from settle is not wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to sign: " + e.getMessage(), e);
		}
	}

	/** the signed content, after its signatures are checked against the certificate */
	public static MimeBodyPart verify(MimeBodyPart part, X509Certificate cert) throws BridgeGateAS2Exception
	{
		try
		{
			// The content must be a MimeMultipart. Anything else fails the cast, and that failure
			// is reported as a signature that does not verify.
			SMIMESigned signed = new SMIMESigned((MimeMultipart) part.getContent());
			// A signed part with no signers is rejected here, because the loop below would
			// otherwise let it pass.
			if (signed.getSignerInfos().size() == 0)
				throw new BridgeGateAS2Exception("Signature does not verify");
			// Each signer must verify against the one partner certificate; one mismatch fails the
			// whole part.
			for (SignerInformation si : signed.getSignerInfos().getSigners())
				if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)))
					throw new BridgeGateAS2Exception("Signature does not verify");
			return signed.getContent();
		}
		catch (BridgeGateAS2Exception e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WrappedException("Signature does not verify: " + e.getMessage(), e);
		}
	}

	/** the content of a signed part, unchecked */
	public static MimeBodyPart signedContent(MimeBodyPart part) throws BridgeGateAS2Exception
	{
		try
		{
			// Body part 0 of a multipart/signed holds the signed content. The signature in part 1
			// is not checked.
			return (MimeBodyPart) ((MimeMultipart) part.getContent()).getBodyPart(0);
		}
		catch (IOException | MessagingException e)
		{
			throw new WrappedException(e);
		}
	}

	private static ASN1ObjectIdentifier cipher(String alg)
	{
		// Case, hyphens and underscores are ignored, so "aes-256", "AES_256" and "aes256cbc" all
		// contain AES256.
		String a = alg == null ? "" : alg.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
		// The longer key sizes are tested first because every one of these names also contains
		// "AES".
		if (a.contains("AES256"))
			return CMSAlgorithm.AES256_CBC;
		if (a.contains("AES192"))
			return CMSAlgorithm.AES192_CBC;
		if (a.contains("AES"))
			return CMSAlgorithm.AES128_CBC;
		// Null, and any name without AES, gives triple DES.
		return CMSAlgorithm.DES_EDE3_CBC;
	}

	public static MimeBodyPart encrypt(MimeBodyPart part, X509Certificate cert, String alg) throws BridgeGateAS2Exception
	{
		try
		{
			SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
			// The partner's certificate is the only recipient.
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
			return settle(gen.generate(part, new JceCMSContentEncryptorBuilder(cipher(alg)).setProvider("BC").build()));
		}
		catch (BridgeGateAS2Exception e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to encrypt: " + e.getMessage(), e);
		}
	}

	public static MimeBodyPart decrypt(MimeBodyPart part, X509Certificate cert, PrivateKey key) throws BridgeGateAS2Exception
	{
		try
		{
			SMIMEEnveloped env = new SMIMEEnveloped(part);
			// Looks up the recipient entry that matches this certificate. A message encrypted only
			// for other certificates gives null.
			RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
			if (ri == null)
				throw new BridgeGateAS2Exception("The message is not encrypted for " + cert.getSubjectX500Principal());
			// The decrypted bytes are parsed as a new MIME part, headers included.
			return SMIMEUtil.toMimeBodyPart(ri.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC")));
		}
		catch (BridgeGateAS2Exception e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to decrypt: " + e.getMessage(), e);
		}
	}

	public static MimeBodyPart compress(MimeBodyPart part) throws BridgeGateAS2Exception
	{
		try
		{
			// The ZLIB compressed-data output is reparsed by settle, like the signed and encrypted
			// outputs.
			return settle(new SMIMECompressedGenerator().generate(part, new ZlibCompressor()));
		}
		catch (BridgeGateAS2Exception e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to compress: " + e.getMessage(), e);
		}
	}

	public static MimeBodyPart decompress(MimeBodyPart part) throws BridgeGateAS2Exception
	{
		try
		{
			// With no separate BridgeGateAS2Exception branch, every failure here becomes a
			// WrappedException.
			return SMIMEUtil.toMimeBodyPart(new SMIMECompressed(part).getContent(new ZlibExpanderProvider()));
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to decompress: " + e.getMessage(), e);
		}
	}

	/** the message integrity check of a part, headers included: "base64digest, micalg" */
	public static String mic(MimeBodyPart part, String alg) throws BridgeGateAS2Exception
	{
		try
		{
			// digest() maps every name to MD5 or a SHA-n name, so NoSuchAlgorithmException comes
			// only from names such as "sha7", which gives SHA-7.
			MessageDigest md = MessageDigest.getInstance(digest(alg));
			// The digest covers what toBytes writes, which is the headers plus the
			// transfer-encoded content. The result reads "<base64 digest>, sha-256".
			return Base64.getEncoder().encodeToString(md.digest(toBytes(part))) + ", " + micalg(alg);
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new WrappedException(e);
		}
	}
}
