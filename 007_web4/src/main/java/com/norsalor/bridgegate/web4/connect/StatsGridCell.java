/*
 * Holds one row of a statistics grid: a byte count, a message count, a protocol and a timestamp in
 * epoch milliseconds.
 */
package com.norsalor.bridgegate.web4.connect;

import java.sql.Timestamp;

public class StatsGridCell {
	private String protocol = "NA";
	private long bytes = 0;
	private long messages = 0;
	private long bgTimestamp = 0;
	
	public StatsGridCell(long _bytes, long _messages, Timestamp _bgTimestamp, String _protocol) {
		setBytes(_bytes);
		setMessages(_messages);
		// _bgTimestamp must not be null. The stored value is its milliseconds since the epoch.
		setBgTimestamp(_bgTimestamp.getTime());
		// The "NA" default for protocol is always replaced, even when _protocol is null.
		setProtocol(_protocol);
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public long getMessages() {
		return messages;
	}

	public void setMessages(long messages) {
		this.messages = messages;
	}

	public long getBgTimestamp() {
		return bgTimestamp;
	}
	
	public void setBgTimestamp(long bgTimestamp) {
		this.bgTimestamp = bgTimestamp;
	}

	public String getProtocol() {
		return protocol;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
