package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;

/**
 * The SSH adapter as the tests run it (ADAPTER_TYPE "SSHBehindLicence"): it begins behind the SSH
 * library's licence call, which refuses every key, as SSHDaemonTest begins behind SSHDaemon's.
 */
public class SSHBehindLicenceAdapter extends SSHAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		return get();
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		return put(ds);
	}
}
