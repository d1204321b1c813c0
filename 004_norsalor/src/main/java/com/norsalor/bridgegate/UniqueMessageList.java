package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error messages kept once each, in the order first seen, with the values reported for them.
 * While a group is set, the group header is put before the first message of the group.
 */
public class UniqueMessageList implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, String> messages = new LinkedHashMap<String, String>();
	private String groupKey;
	private String groupHdr;

	public void putMessage(String message) {
		putMessage(message, null);
	}

	public void putMessage(String message, String values) {
		if (message == null) return;
		if (groupKey != null && groupHdr != null && !messages.containsKey("\u001e" + groupKey)) messages.put("\u001e" + groupKey, groupHdr);
		String key = groupKey == null ? message : groupKey + "\u001f" + message;
		String old = messages.get(key);
		// Values of a repeated message are joined with commas, e.g. "12" then "15" gives "12,15".
		messages.put(key, old == null || values == null ? values : old + "," + values);
	}

	public void setGroup(String groupKey, String groupHdr) {
		this.groupKey = groupKey;
		this.groupHdr = groupHdr;
	}

	public void clearGroup() {
		groupKey = null;
		groupHdr = null;
	}

	public int size() {
		return messages.size();
	}

	/** Messages with their values appended, encoded keys left in place. */
	public ArrayList getStatusMessagesEncoded() {
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> e : messages.entrySet()) {
			String key = e.getKey();
			if (key.startsWith("\u001e")) { list.add(e.getValue()); continue; }
			// Without a group, indexOf gives -1 and substring(0) keeps the whole key.
			String msg = key.substring(key.indexOf('\u001f') + 1);
			list.add(e.getValue() == null ? msg : msg + " " + e.getValue());
		}
		return list;
	}

	/** Messages with their encoded keys expanded to text. */
	public ArrayList getStatusMessages() {
		ArrayList<String> list = new ArrayList<String>();
		for (Object m : getStatusMessagesEncoded()) list.add(LocalizedText.expandCoreSubString((String) m));
		return list;
	}

	public void setMessageEncodedFromArrayList(ArrayList list) {
		messages = new LinkedHashMap<String, String>();
		// Loaded messages carry no values. The current group stays set.
		if (list != null) for (Object o : list) if (o != null) messages.put(o.toString(), null);
	}

	public UniqueMessageList copy() {
		return (UniqueMessageList) clone();
	}

	@Override
	public Object clone() {
		UniqueMessageList c = new UniqueMessageList();
		// The copy gets its own map, so messages added to it do not reach this list.
		c.messages = new LinkedHashMap<String, String>(messages);
		c.groupKey = groupKey;
		c.groupHdr = groupHdr;
		return c;
	}

	@Override
	public String toString() {
		return getStatusMessagesEncoded().toString();
	}
}
