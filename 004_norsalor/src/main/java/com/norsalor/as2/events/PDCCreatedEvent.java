package com.norsalor.as2.events;

/**
 * Tells the cluster that an AS2 predefined data connection (PDC) was made, so every AS2 server
 * loads its partnership.
 */
public class PDCCreatedEvent implements com.norsalor.bridgegate.events.ClusterEvent, java.io.Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Only the name is sent across the cluster, so the event stays serializable.
	 */
	private final String pdcName;

	public PDCCreatedEvent(String pdcName)
	{
		this.pdcName = pdcName;
	}

	public String getPdcName() { return pdcName; }
}
