package com.norsalor.as2.partner;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.Session;
import com.norsalor.as2.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the partnerships of the AS2 server and finds the one of a message by name or by the
 * sender and receiver IDs it carries.
 */
public abstract class BasePartnershipFactory implements Component
{
	private Session session;
	private Map<String, String> parameters;
	/**
	 * getPartnerships hands out this list itself, so changes to it change the lookups.
	 */
	private List<Partnership> partnerships = new ArrayList<Partnership>();

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
	}

	public String getName() { return getClass().getSimpleName(); }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }
	public List<Partnership> getPartnerships() { return partnerships; }
	public void setPartnerships(List<Partnership> l) { partnerships = l; }

	/** the partnership of the name given */
	public Partnership getPartnership(String name) throws BridgeGateAS2Exception
	{
		// exact name match; a partnership without a name never matches. None found gives null,
		// where getPartnership(Message) throws.
		for (Partnership p : getPartnerships())
			if (p.getName() != null && p.getName().equals(name))
				return p;
		return null;
	}

	/** the partnership whose IDs fit the sender and receiver IDs of the message */
	public Partnership getPartnership(Message msg) throws BridgeGateAS2Exception
	{
		Partnership m = msg.getPartnership();
		// a message naming a known partnership takes that one; otherwise the first in list order
		// whose sender and receiver IDs contain all non-null IDs of the message.
		if (m != null && m.getName() != null && getPartnership(m.getName()) != null)
			return getPartnership(m.getName());
		for (Partnership p : getPartnerships())
			if (m != null && Partnership.matches(p.getSenderIDs(), m.getSenderIDs()) && Partnership.matches(p.getReceiverIDs(), m.getReceiverIDs()))
				return p;
		// also thrown when the message has no partnership at all.
		throw new BridgeGateAS2Exception("No partnership for " + m);
	}

	/** the message takes the attributes and IDs of its partnership */
	public void updatePartnership(Message msg) throws BridgeGateAS2Exception
	{
		// throws before anything changes when no partnership fits, so msg.getPartnership() is
		// non-null below.
		Partnership p = getPartnership(msg);
		msg.getPartnership().setName(p.getName());
		// the factory's values overwrite the message's for the same keys; keys only the message
		// has stay.
		msg.getPartnership().getAttributes().putAll(p.getAttributes());
		msg.getPartnership().getSenderIDs().putAll(p.getSenderIDs());
		msg.getPartnership().getReceiverIDs().putAll(p.getReceiverIDs());
	}
}
