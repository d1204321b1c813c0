package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;

/**
 * The adapter of MSMQ services (BridgeGateMSMQ): inbound it hands on the message the listener
 * received, in the listener's engine and transaction; outbound it sends like the MSMQ adapter.
 */
public class BridgeGateMSMQAdapter extends MSMQAdapter
{
	private static final long serialVersionUID = 1L;

	private transient DataStream inboundDataStream;

	@Override
	public String getAdapterType() { return "BridgeGateMSMQ"; }

	@Override
	public boolean isServiceSupported() { return true; }

	public void setInboundDataStream(DataStream ds) { inboundDataStream = ds; }

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		DataStream ds = inboundDataStream;
		// Clearing the stream means the listener's message is read once per run; later reads
		// return null.
		inboundDataStream = null;
		hasMoreData = false;
		return ds;
	}
}
