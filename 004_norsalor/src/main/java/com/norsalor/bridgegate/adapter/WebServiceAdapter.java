/*
 * Posts a SOAP request over HTTP and keeps the answer for the next read. writeDataToAdapter builds
 * the envelope and sends it with the content type, SOAPAction and an optional basic sign-in. It
 * stores the response body, or the error body for status 400 and up, in response and records the
 * status and size on the work item. readDataFromAdapter hands that body out once and clears it,
 * and closeDataCollector drops an answer that was never read. saveSOAPEnvelope writes a parsed
 * envelope, or its first body element, to a file.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Calls a SOAP web service (Web Service): the data sent is the SOAP envelope, or with
 * SEND_SOURCE_AS_SOAP_BODY the content of the body that is wrapped in one, posted to URL with
 * SOAP_ACTION (USERNAME / PASSWORD for basic sign-in; TRUST_ALL_CERTIFICATES for test servers).
 * The response becomes the data the adapter reads next.
 */
public class WebServiceAdapter extends WSAdapterInfo implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the answer between the write and the next read; transient, so it is not serialized
	 * with the adapter.
	 */
	private transient byte[] response;

	public String getAdapterType() { return "Web Service"; }

	/** writes the envelope, or with bodyOnly the body's first element, to the file */
	public static void saveSOAPEnvelope(SOAPEnvelope env, File file, boolean bodyOnly) throws java.io.IOException, javax.xml.stream.XMLStreamException
	{
		try (OutputStream os = new FileOutputStream(file))
		{
			if (bodyOnly)
			{
				Iterator<?> itr = env.getBody().getChildElements();
				// An empty body writes nothing, which leaves an empty file.
				if (itr.hasNext())
					((OMElement) itr.next()).serialize(os);
			}
			else
				env.serialize(os);
		}
	}

	private String attr(String k)
	{
		Object v = attributeMap.get(k);
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), k);
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		byte[] r = response;
		// Cleared before returning, so a second read without a new write returns null.
		response = null;
		if (r == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(r);
		return new DataStream(bos);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		String body = ds.getAsString("UTF-8");
		// Only an exact TRUE wraps the data, which is then placed unchanged inside Body.
		if ("TRUE".equals(attributeMap.get("SEND_SOURCE_AS_SOAP_BODY")))
			body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
					+ "</soapenv:Body></soapenv:Envelope>";
		HttpURLConnection c = (HttpURLConnection) new URL(attr("URL")).openConnection();
		if (c instanceof HttpsURLConnection && "TRUE".equals(attributeMap.get("TRUST_ALL_CERTIFICATES")))
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, TRUST_ALL_CERTIFICATES, null);
			((HttpsURLConnection) c).setSSLSocketFactory(ctx.getSocketFactory());
			((HttpsURLConnection) c).setHostnameVerifier(ALL_HOSTNAMES_VERIFIED);
		}
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// The action is always sent in double quotes, e.g. urn:x is sent quoted, and no
		// SOAP_ACTION gives a pair of empty quotes.
		c.setRequestProperty("SOAPAction", "\"" + (attr("SOAP_ACTION") == null ? "" : attr("SOAP_ACTION")) + "\"");
		// e.g. user a with no PASSWORD is sent as Basic followed by the Base64 of "a:"; a missing
		// or empty USERNAME sends no Authorization header.
		if (attr("USERNAME") != null && !attr("USERNAME").isEmpty())
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
					.encodeToString((attr("USERNAME") + ":" + (attr("PASSWORD") == null ? "" : attr("PASSWORD"))).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream os = c.getOutputStream())
		{
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A status below 400 reads the normal stream and anything else the error stream, which may
		// be null and then gives an empty response.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream())
		{
			if (in != null)
			{
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;)
					bos.write(b, 0, n);
			}
		}
		response = bos.toByteArray();
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "HTTP_RESPONSE_CODE", String.valueOf(code));
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(response.length));
		}
		// The response and variables are stored before this check, so an error answer can still be
		// read after the exception.
		if (code >= 400)
		{
			Log.debug(getWfKey(), getClass(), "web service answered " + code);
			throw new java.io.IOException("HTTP " + code + ": " + new String(response, StandardCharsets.UTF_8));
		}
		return true;
	}

	public void closeDataCollector(boolean success) { response = null; }
	public boolean commit() { return true; }
	public boolean rollback() { return true; }
}
