/*
 * Holds the settings for one command run, and is Serializable so it can be sent to the
 * command-line proxy as an object. CommandLineRunnable passes cmd to ProcessBuilder, feeds
 * streamData to stdin when it is not null, and writes stdout to outboundFile when set; otherwise
 * stdout is captured as text. Output is read with the given encoding.
 */
package com.norsalor.bridgegate.util.commandline;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Map;

public class CommandLineSpecification implements Serializable
{
	/** For serialization */
	private static final long serialVersionUID = 1L;

	public Map <String, String> getArgsMap ()
	{
		return argsMap;
	}

	public void setArgsMap (Map <String, String> argsMap)
	{
		this.argsMap = argsMap;
	}

	public String[] getCmd ()
	{
		return cmd;
	}

	public void setCmd (String[] cmd)
	{
		this.cmd = cmd;
	}

	public String getInboundArgs ()
	{
		return inboundArgs;
	}

	public void setInboundArgs (String inboundArgs)
	{
		this.inboundArgs = inboundArgs;
	}

	public String getOutboundFile ()
	{
		return outboundFile;
	}

	public void setOutboundFile (String outboundFile)
	{
		this.outboundFile = outboundFile;
	}

	public String getStreamData ()
	{
		return streamData;
	}

	public void setStreamData (String streamData)
	{
		this.streamData = streamData;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setTimeOut (long timeOut)
	{
		this.timeOut = timeOut;
	} 

	public long getTimeOut()
	{
		return timeOut;
	}

	private String[] cmd;
	private String inboundArgs;
	/**
	 * When null, stdout is returned in the status; when set, stdout goes to this path.
	 */
	private String outboundFile;
	private String streamData;
	private String encoding;
	/**
	 * In seconds; CommandLineRunnable applies a limit only when this is above zero.
	 */
	private long timeOut;
	private Map <String, String> argsMap;

	@Override
	public String toString()
	{
		// cmd is rendered as quoted items, so {"ls", "-l"} gives ['ls', '-l'], and a null cmd or
		// argsMap becomes "" or {}.
		return MoreObjects.toStringHelper(this.getClass())
			.add("cmd",           cmd == null? "" : "['" + Joiner.on("', '").join(cmd) + "']")
			.add("inboundArgs",   inboundArgs)
			.add("outboundFile", outboundFile)
			.add("streamData",    streamData)
			.add("encoding",      encoding)
			.add("timeOut",       timeOut)
			.add("argsMap",       argsMap == null? "{}" : "{" + Joiner.on(", ").withKeyValueSeparator(": ").join(argsMap) + "}")
			.omitNullValues()
			.toString();
	}

}
