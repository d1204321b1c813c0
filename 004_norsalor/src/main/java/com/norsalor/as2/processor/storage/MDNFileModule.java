package com.norsalor.as2.processor.storage;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.WrappedException;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.message.MessageMDN;
import com.norsalor.as2.processor.BaseProcessorModule;
import com.norsalor.as2.util.AS2Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stores an MDN ("storemdn", the MDN under the option "mdn"), sent or received, with its headers
 * in the file that filename names ($mdn.msg...$ and $date...$ filled in). The MDN gets the
 * attributes MDN_FILENAME and MDN_FILELOCATION of the stored file.
 */
public class MDNFileModule extends BaseProcessorModule implements StorageModule
{
	public static final String OPTION_MDN = "mdn";

	public boolean canHandle(String action, Message msg, Map<Object, Object> options)
	{
		// Without options, or without an MDN under "mdn", the action is left to other modules.
		return DO_STOREMDN.equals(action) && msg instanceof AS2Message && options != null && options.get(OPTION_MDN) != null;
	}

	public void handle(String action, Message msg, Map<Object, Object> options) throws BridgeGateAS2Exception
	{
		MessageMDN mdn = (MessageMDN) options.get(OPTION_MDN);
		File f = new File(AS2Util.format(getParameters().get("filename"), msg, mdn));
		// getAbsoluteFile gives a bare file name a parent folder to create; on the relative File,
		// getParentFile would be null.
		f.getAbsoluteFile().getParentFile().mkdirs();
		try
		{
			// An existing file with the same name is overwritten.
			Files.write(f.toPath(), AS2Util.toBytes(mdn.getData()));
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to store MDN " + f + ": " + e.getMessage(), e);
		}
		// Set only after the write succeeded; receiveMDN adds them to the MDN events.
		mdn.setAttribute("MDN_FILENAME", f.getName());
		mdn.setAttribute("MDN_FILELOCATION", f.getAbsoluteFile().getParent());
	}
}
