package com.norsalor.bridgegate.connection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Locale;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * An FTPS client whose data connections resume the TLS session of the control connection, as FTPS
 * servers that demand session reuse require. The session is put in the client session cache under
 * the data connection's host and port before its handshake; where the JDK's cache cannot be
 * reached, the data connection makes a session of its own.
 */
public class SSLSessionReuseFTPSClient extends FTPSClient
{
	public SSLSessionReuseFTPSClient(String protocol, boolean isImplicit)
	{
		super(protocol, isImplicit);
	}

	@Override
	protected void _prepareDataSocket_(Socket socket) throws IOException
	{
		// Only a TLS data socket beside a TLS control socket needs the session; a plain data
		// channel is left alone.
		if (!(socket instanceof SSLSocket) || !(_socket_ instanceof SSLSocket))
			return;
		SSLSession session = ((SSLSocket) _socket_).getSession();
		// An invalidated control session is never cached, so the data connection negotiates its
		// own.
		if (!session.isValid())
			return;
		SSLSessionContext context = session.getSessionContext();
		try
		{
			// The field name and the put(Object, Object) signature must match the JDK's client
			// session context exactly. Otherwise reflection throws and the catch below applies.
			Field cacheField = context.getClass().getDeclaredField("sessionHostPortCache");
			cacheField.setAccessible(true);
			Object cache = cacheField.get(context);
			Method put = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
			put.setAccessible(true);
			// Keys are lower-cased "host:port", stored once by host name and once by address. This
			// way a lookup by either finds the session.
			String host = socket.getInetAddress().getHostName();
			String key = (host + ":" + socket.getPort()).toLowerCase(Locale.ROOT);
			put.invoke(cache, key, session);
			key = (socket.getInetAddress().getHostAddress() + ":" + socket.getPort()).toLowerCase(Locale.ROOT);
			put.invoke(cache, key, session);
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			// the JDK keeps its session cache closed: the data connection negotiates anew
		}
	}
}
