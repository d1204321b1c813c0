package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.mq.MQEngine;

import java.io.ByteArrayOutputStream;

/**
 * MQ Series: the BridgeGateMQSeries adapter with the same settings (HOST_NAME, PORT, CHANNEL,
 * QMGR_NAME, QUEUE_OR_TOPIC_NAME, USERNAME, PASSWORD, SSL and CIPHER), used as a get data that is
 * run rather than a listening service: a read takes the next message off the queue (none when
 * the queue is empty).
 */
public class MQSeriesAdapter extends BridgeGateMQSeriesAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getAdapterType()
	{
		return "MQ Series";
	}

	@Override
	public boolean isServiceSupported()
	{
		return false;
	}

	private String attr(String k, String def)
	{
		Object v = attributeMap.get(k);
		// An empty value falls back to the default just as a missing one does.
		return v == null || "".equals(v) ? def : expandWithSessionVars(wfItemId, String.valueOf(v), k);
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		// A new engine is built only when none is set or the one set has lost its connection, so
		// later reads reuse the same connection.
		if (getEngine() == null || !getEngine().isConnected())
		{
			MQEngine engine = new MQEngine();
			engine.initQ(this, attr("CONNECTION_FACTORY_LOOKUP", ""), attr("HOST_NAME", "localhost"), Integer.parseInt(attr("PORT", "1414")),
					attr("CHANNEL", "SYSTEM.DEF.SVRCONN"), attr("QUEUE_OR_TOPIC_NAME", null), isTransactional(),
					"TRUE".equals(attributeMap.get("SSL")) ? attr("CIPHER", null) : null, null);
			setEngine(engine);
		}
		ByteArrayOutputStream bos = getEngine().getMessage();
		// This is cleared before the empty check, so an empty queue ends the run. It is set again
		// only once a message is in a file.
		hasMoreData = false;
		if (bos.size() == 0)
			return null;
		java.io.File f = java.io.File.createTempFile("mq", ".dat");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), bos.toByteArray());
		hasMoreData = true;
		return new DataStream(f);
	}
}
