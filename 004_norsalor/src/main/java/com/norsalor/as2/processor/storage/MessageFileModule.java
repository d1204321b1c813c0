package com.norsalor.as2.processor.storage;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.WrappedException;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.processor.BaseProcessorModule;
import com.norsalor.as2.util.AS2Util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Stores the data of a received message ("store") in the file that filename names ($msg...$ and
 * $date...$ filled in) and its headers in the file that header names. The message gets the
 * attributes INBOX_FILEPATH and INBOX_FILENAME of the stored file.
 */
public class MessageFileModule extends BaseProcessorModule implements StorageModule
{
	/**
	 * Only the store action on AS2 messages is taken; any other action or message type is left to
	 * other modules.
	 */
	public boolean canHandle(String action, Message msg, Map<Object, Object> options)
	{
		return DO_STORE.equals(action) && msg instanceof AS2Message;
	}

	public void handle(String action, Message msg, Map<Object, Object> options) throws BridgeGateAS2Exception
	{
		// No MDN is passed to format, so $mdn...$ keys in the "filename" template become empty.
		File f = new File(AS2Util.format(getParameters().get("filename"), msg, null));
		// Files.copy does not create directories, so they are made first; the result of mkdirs is
		// not checked, and a failure surfaces as the copy's exception.
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = msg.getData().getInputStream())
		{
			// A name that resolves to an existing file overwrites it instead of failing.
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The header file is written only when "header" is set, and only after the data copy
			// succeeded.
			if (getParameters().get("header") != null)
			{
				File h = new File(AS2Util.format(getParameters().get("header"), msg, null));
				h.getAbsoluteFile().getParentFile().mkdirs();
				StringBuilder sb = new StringBuilder();
				for (java.util.Enumeration<?> e = msg.getHeaders().getAllHeaderLines(); e.hasMoreElements();)
					sb.append(e.nextElement()).append("\r\n");
				Files.write(h.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (Exception e)
		{
			// A failure in either file is reported under the data file's path, and the inbox
			// attributes below are then not set.
			throw new WrappedException("Unable to store " + f + ": " + e.getMessage(), e);
		}
		msg.setAttribute("INBOX_FILEPATH", f.getAbsoluteFile().getParent());
		msg.setAttribute("INBOX_FILENAME", f.getName());
	}
}
