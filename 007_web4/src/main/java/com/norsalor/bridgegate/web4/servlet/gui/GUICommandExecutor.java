/*
 * Runs one client command and streams its result: execute calls executeInternal, which collects
 * the list from the subclass's apply and passes it to writeData, which encodes each item by its
 * runtime type.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public abstract class GUICommandExecutor {

	protected static final List<String> FAILURE = ImmutableList.of("_X0", "_X0");
	
	public abstract List<? extends Object> apply(ClientAuthentication clientAuth, DataInputStream iStream, DataOutputStream oStream);
	
	protected void executeInternal(ClientAuthentication clientAuth, DataInputStream iStream, DataOutputStream oStream) throws IOException {
		ImmutableList.Builder<Object> builder = new ImmutableList.Builder<>();

		// If apply throws or returns null, the FAILURE pair is sent in its place.
		try {
			builder.addAll(apply(clientAuth, iStream, oStream));
		} 
		catch (Exception e) {
			Log.error(getClass(), e.getMessage(), e);
			builder.addAll(FAILURE);
		}
		
		writeData(builder.build(), oStream);
	}
	
	protected void writeData(List<?> data, DataOutputStream out) throws IOException {
		for (Object item : data) {
			// Lists built by executeInternal never hold nulls, since ImmutableList rejects them;
			// an Integer goes out as its low eight bits only, and a Boolean becomes the string
			// TRUE or FALSE.
			if (item == null) { continue; }
			else if (item instanceof Integer) { out.write((Integer)item); }
			else if (item instanceof Long) {  out.writeLong((Long)item);  }
			else if (item instanceof byte[]) { out.write((byte[])item); }
			else if (item instanceof String) { out.writeUTF((String)item); }
			else if (item instanceof Boolean) { out.writeUTF(item.toString().toUpperCase()); }
			else if (item instanceof ByteArrayOutputStream) {
				// Streams and channels are closed once written, so a list hands their ownership to
				// this method.
				try (ByteArrayOutputStream boas = (ByteArrayOutputStream)item) {
					out.write(boas.toByteArray());
				} 
				catch (Exception ex) {
					Log.debug(GUICommandExecutor.class, () -> "writeData() ByteArrayOutputStream ", ex);
				}
			}
			else if (item instanceof FileChannel) {
				try (FileChannel fc = (FileChannel)item) {
					// Copies the channel in chunks of up to 1 MiB until read returns 0 or -1.
					ByteBuffer buffer = ByteBuffer.allocate(1048576);
					
					while (fc.read(buffer) > 0) {
						buffer.flip();
						
						byte[] outBytes = new byte[buffer.remaining()];
						buffer.get(outBytes);
						out.write(outBytes);

						buffer.clear(); // make buffer ready for writing
					}
				}
				catch (Exception ex) {
					Log.debug(GUICommandExecutor.class, () -> "writeData() FileChannel ", ex);
				}
			}
		}
		out.flush();
	}
	
	public void execute(ClientAuthentication clientAuth, DataInputStream iStream, DataOutputStream oStream) {
		// Exceptions, write failures included, are dropped here, so callers get no sign of
		// failure.
		try { executeInternal(clientAuth, iStream, oStream); }
		catch(Exception e) { }
	}
}
