/*
 * Sends data over a TCP connection and reads one delimited message from one. connect opens a
 * socket to HOST_NAME:PORT and uses the TIMEOUT value both for connecting and for reading. With
 * KEEP_ALIVE TRUE and a session, the socket is stored in the session's connections under a
 * host-and-port key and reused while it is open. Writes append the terminator built by
 * terminator(). Reads collect bytes until that terminator ends the buffer or the peer closes, then
 * strip it and spool the message to a temporary file. commit, rollback and finalizeAction do
 * nothing and return true.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A TCP client, as services.socket.SocketTestDriver talks to the engine's socket listener.
 * Attributes: HOST_NAME, PORT, EOD_TERMINATOR (the end of each message; CR and LF stand for
 * carriage return and line feed, as the listener reads them), ENCODING, TIMEOUT (seconds, 30 by
 * default).
 * Outbound: connects, writes the data and the terminator, and closes (KEEP_ALIVE TRUE keeps one
 * connection for the run's messages).
 * Inbound: connects and reads one message, up to the terminator or until the peer closes.
 */
public class SocketAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	public String getAdapterType()
	{
		return "SOCKET";
	}

	protected String attr(String key)
	{
		Object v = attributeMap.get(key);
		// Empty and missing values both give null, so an empty EOD_TERMINATOR means no terminator
		// and an empty TIMEOUT means the default.
		return v == null || "".equals(v) ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/** the end-of-data terminator in the adapter's encoding, as ServerSocketManager builds it */
	protected byte[] terminator() throws Exception
	{
		String eod = attr("EOD_TERMINATOR");
		// Without a terminator an empty array is returned: writes send the data alone and reads
		// run until the peer closes.
		if (eod == null)
			return new byte[0];
		String enc = attr("ENCODING") == null ? BridgeGateController.getDefaultEncoding() : attr("ENCODING");
		// The replacements work on the text, e.g. CRLF becomes the two bytes 13 and 10; every
		// other character is encoded as written.
		return eod.replaceAll("CR", "\r").replaceAll("LF", "\n").getBytes(enc);
	}

	protected int timeout()
	{
		// TIMEOUT is in seconds, e.g. 10 gives 10000 ms; 0 gives an unlimited wait for connecting
		// and reading.
		return attr("TIMEOUT") == null ? 30000 : Integer.parseInt(attr("TIMEOUT").trim()) * 1000;
	}

	private Socket connect() throws Exception
	{
		// The key ties a kept socket to its host and port, so uses of the same endpoint within one
		// session share it.
		String key = "SOCKET|" + attr("HOST_NAME") + ":" + attr("PORT");
		boolean keep = "TRUE".equalsIgnoreCase(attr("KEEP_ALIVE")) && wfSession != null;
		if (keep)
		{
			Socket s = (Socket) wfSession.getConnections().get(key);
			if (s != null && !s.isClosed())
				return s;
		}
		if (wfItem != null)
			wfItem.appendStatusMessage(LocalizedText.encodeKey("MSG_CONNECTING") + " " + attr("HOST_NAME") + ":" + attr("PORT"));
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(attr("HOST_NAME"), Integer.parseInt(attr("PORT").trim())), timeout());
		}
		catch (Exception e)
		{
			// A failed connect closes the unconnected socket before the error is wrapped with the
			// host and port.
			s.close();
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_CONN_SERV_") + attr("HOST_NAME") + ":" + attr("PORT") + " " + e.getMessage(), e);
		}
		s.setSoTimeout(timeout());
		if (keep)
			wfSession.getConnections().put(key, s);
		return s;
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		Socket s = connect();
		try
		{
			OutputStream out = s.getOutputStream();
			out.write(ds.getAsByteArray());
			out.write(terminator());
			out.flush();
		}
		finally
		{
			// Closed after each write unless the socket is kept in the session, where it stays
			// open for the next message.
			if (!"TRUE".equalsIgnoreCase(attr("KEEP_ALIVE")) || wfSession == null)
				s.close();
		}
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(ds.getDataStreamSize()));
		return true;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		byte[] eod = terminator();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (Socket s = connect())
		{
			InputStream in = s.getInputStream();
			for (int b; (b = in.read()) >= 0;)
			{
				bos.write(b);
				// The ending is checked after every byte, e.g. with CRLF the input "OK\r\n" stops
				// after the fourth byte and the two terminator bytes are cut off.
				if (eod.length > 0 && bos.size() >= eod.length && endsWith(bos.toByteArray(), eod))
				{
					byte[] d = bos.toByteArray();
					bos.reset();
					bos.write(d, 0, d.length - eod.length);
					break;
				}
			}
		}
		// One connection yields one message, so hasMoreData is set false on every read; a message
		// with no bytes before the terminator returns null.
		hasMoreData = false;
		if (bos.size() == 0)
			return null;
		File f = File.createTempFile("socket", ".dat");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), bos.toByteArray());
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(f.length()));
		return new DataStream(f);
	}

	private static boolean endsWith(byte[] d, byte[] eod)
	{
		// Compares the last eod.length bytes; the caller only calls it once d is at least as long
		// as eod.
		for (int i = 0; i < eod.length; i++)
			if (d[d.length - eod.length + i] != eod[i])
				return false;
		return true;
	}

	public boolean commit() { return true; }
	public boolean rollback() { return true; }
	public boolean finalizeAction() { return true; }

	public HashMap getDefaultSessionVarValues()
	{
		HashMap m = new HashMap();
		m.put("DATA_SIZE", "");
		return m;
	}

	public ArrayList getInboundLocalizedSessionVars() { return FTPAdapter.localized("DATA_SIZE"); }
	public ArrayList getOutboundLocalizedSessionVars() { return FTPAdapter.localized("DATA_SIZE"); }
	public String getInboundCoreSessionVar(String name) { return FTPAdapter.core(name, "DATA_SIZE"); }
	public String getOutboundCoreSessionVar(String name) { return FTPAdapter.core(name, "DATA_SIZE"); }
	public String getInboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
	public String getOutboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
}
