package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;

import java.io.File;

/**
 * The get data of a BridgeGateSocket service: the engine's socket listener
 * (services.socket.ServerSocketManager, on the PORT of this adapter, with its EOD_TERMINATOR,
 * KEEP_ALIVE, TIMEOUT, SSL and ENCODING) stores each message it receives as a file and runs the
 * workflow for it; the adapter reads that file. Outbound it sends as the SOCKET adapter does.
 */
public class BridgeGateSocketAdapter extends SocketAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getAdapterType()
	{
		return "BridgeGateSocket";
	}

	@Override
	public boolean isServiceSupported()
	{
		return true;
	}

	/** the message the listener received for this run, or null outside a service's run */
	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		hasMoreData = false;
		// No file override means this is not a service run, so there is nothing to read.
		FileProperties fp = wfSession == null ? null : wfSession.getFileNameOverride();
		if (fp == null)
			return null;
		File f = new File(fp.getFilePath(), fp.getFileName());
		if (!f.isFile())
			return null;
		// The names are set before the item variables so callers see the file that was read.
		fileName = f.getName();
		fileLocation = f.getParent();
		fullFileName = f.getPath();
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", f.getName());
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(f.length()));
		}
		return new DataStream(f);
	}
}
