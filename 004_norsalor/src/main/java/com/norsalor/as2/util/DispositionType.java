/*
 * Holds and parses the disposition of an MDN. parseDisposition splits the text at the first ';'
 * into the action part (action/mdn-action) and the status part (status/modifier: description).
 * toString writes the same layout back.
 */
package com.norsalor.as2.util;

import com.norsalor.as2.BridgeGateAS2Exception;

/**
 * The disposition of an MDN, "action/mdn-action; status[/modifier: description]", for example
 * "automatic-action/MDN-sent-automatically; processed/error: decryption-failed".
 */
public class DispositionType
{
	/**
	 * There are no setters, so the values stay as the constructor or the parser set them.
	 * mdnAction, statusModifier and statusDescription may be null.
	 */
	private String action, mdnAction, status, statusModifier, statusDescription;

	public DispositionType(String action, String mdnAction, String status, String statusModifier, String statusDescription)
	{
		this.action = action;
		this.mdnAction = mdnAction;
		this.status = status;
		this.statusModifier = statusModifier;
		this.statusDescription = statusDescription;
	}

	public static DispositionType parseDisposition(String disposition) throws BridgeGateAS2Exception
	{
		if (disposition == null)
			throw new BridgeGateAS2Exception("No disposition");
		// Only the first ';' separates the two halves, and a disposition without one is rejected.
		int semi = disposition.indexOf(';');
		if (semi < 0)
			throw new BridgeGateAS2Exception("Invalid disposition: " + disposition);
		// A limit of 2 keeps any further '/' inside the mdn-action, and a missing '/' leaves
		// mdnAction null.
		String[] actions = disposition.substring(0, semi).trim().split("/", 2);
		String rest = disposition.substring(semi + 1).trim();
		String statusPart = rest, description = null;
		// The first ':' ends the status, and any later colons stay in the description.
		// "processed/error: decryption-failed" gives status "processed", modifier "error" and
		// description "decryption-failed".
		int colon = rest.indexOf(':');
		if (colon >= 0)
		{
			statusPart = rest.substring(0, colon).trim();
			description = rest.substring(colon + 1).trim();
		}
		// Without a '/' the modifier stays null, so isError returns false.
		String[] st = statusPart.split("/", 2);
		return new DispositionType(actions[0].trim(), actions.length > 1 ? actions[1].trim() : null, st[0].trim(), st.length > 1 ? st[1].trim() : null,
				description);
	}

	public String getAction() { return action; }
	public String getMdnAction() { return mdnAction; }
	public String getStatus() { return status; }
	public String getStatusModifier() { return statusModifier; }
	public String getStatusDescription() { return statusDescription; }

	/** an error or failure modifier */
	public boolean isError() { return statusModifier != null && (statusModifier.equalsIgnoreCase("error") || statusModifier.equalsIgnoreCase("failure")); }

	@Override
	public String toString()
	{
		// A null action writes nothing before the mdn-action.
		StringBuilder sb = new StringBuilder(action == null ? "" : action);
		if (mdnAction != null)
			sb.append('/').append(mdnAction);
		sb.append("; ").append(status);
		if (statusModifier != null)
			sb.append('/').append(statusModifier);
		if (statusDescription != null)
			sb.append(": ").append(statusDescription);
		return sb.toString();
	}
}
