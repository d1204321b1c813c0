package com.norsalor.as2.partner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Who sends to whom over AS2 and how: the IDs of sender and receiver (as2_id, x509_alias, ...)
 * and the partnership's attributes (as2_url, subject, protocol, ...).
 */
public class Partnership implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private Map<String, String> senderIDs = new LinkedHashMap<String, String>();
	private Map<String, String> receiverIDs = new LinkedHashMap<String, String>();

	public String getName() { return name; }
	public void setName(String n) { name = n; }
	public Map<String, String> getAttributes() { return attributes; }
	public String getAttribute(String key) { return attributes.get(key); }
	public void setAttribute(String key, String value) { attributes.put(key, value); }
	public Map<String, String> getSenderIDs() { return senderIDs; }
	/**
	 * the setters copy the map given; the getters return the live maps.
	 */
	public void setSenderIDs(Map<String, String> m) { senderIDs = new LinkedHashMap<String, String>(m); }
	public String getSenderID(String key) { return senderIDs.get(key); }
	public Map<String, String> getReceiverIDs() { return receiverIDs; }
	public void setReceiverIDs(Map<String, String> m) { receiverIDs = new LinkedHashMap<String, String>(m); }
	public String getReceiverID(String key) { return receiverIDs.get(key); }

	/** true when the IDs given are all among the partnership's sender (or receiver) IDs */
	public static boolean matches(Map<String, String> ids, Map<String, String> wanted)
	{
		// null values in wanted are ignored, so an empty wanted matches anything. With ids
		// {as2_id=A, x509_alias=k}, wanted {as2_id=A} matches and {as2_id=B} doesn't.
		for (Map.Entry<String, String> e : wanted.entrySet())
			if (e.getValue() != null && !e.getValue().equals(ids.get(e.getKey())))
				return false;
		return true;
	}

	@Override
	public String toString() { return "Partnership " + name + " senders=" + senderIDs + " receivers=" + receiverIDs; }
}
