/*
 * Provides the console commands once the session calls init. Each command looks up the partnership
 * factory or the key store only when it runs, so it sees the components current at that moment,
 * including any declared after this registry in the config. Names are stored in lowercase because
 * the console lowercases the first word of a command line before looking it up.
 */
package com.norsalor.as2.app;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.Session;
import com.norsalor.as2.cert.JKSCertificateFactory;
import com.norsalor.as2.partner.Partnership;
import com.norsalor.as2.partner.RefreshablePartnershipFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AS2 console's commands over the session: "partnerships" lists the partnerships,
 * "refresh" loads them again, "certificates" lists the key store's aliases.
 */
public class XMLCommandRegistry implements CommandRegistry, Component
{
	private Session session;
	private Map<String, String> parameters;
	private final Map<String, Command> commands = new LinkedHashMap<String, Command>();

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
		commands.put("partnerships", args -> {
			StringBuilder sb = new StringBuilder();
			// Each partnership is written with its toString form and followed by a CRLF, so even
			// the last line ends with one.
			for (Partnership p : session.getPartnershipFactory().getPartnerships())
				sb.append(p).append("\r\n");
			return sb.toString();
		});
		commands.put("refresh", args -> {
			((RefreshablePartnershipFactory) session.getPartnershipFactory()).refresh();
			return "Partnerships reloaded";
		});
		// getKeyStore may reread the file first. The aliases are joined with CRLF, so an empty
		// store gives an empty answer.
		commands.put("certificates", args -> String.join("\r\n",
				Collections.list(((JKSCertificateFactory) session.getComponent("certificates")).getKeyStore().aliases())));
	}

	public Map<String, Command> getCommands() { return commands; }
	public String getName() { return "XMLCommandRegistry"; }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }
}
