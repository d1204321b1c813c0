package com.norsalor.as2;

import com.norsalor.as2.app.CommandRegistry;
import com.norsalor.as2.partner.BasePartnershipFactory;

/**
 * The AS2 server as its components see it: its folder, partnership factory, processor and
 * commands.
 */
public interface Session
{
	String TITLE = "BridgeGate AS2 Server";

	String getBaseDirectory();

	BasePartnershipFactory getPartnershipFactory() throws BridgeGateAS2Exception;

	Processor getProcessor() throws BridgeGateAS2Exception;

	CommandRegistry getCommandRegistry() throws BridgeGateAS2Exception;

	/**
	 * In XMLSession the id is the config element's name, and an unknown id throws instead of
	 * returning null.
	 */
	Component getComponent(String id) throws BridgeGateAS2Exception;

	/** the modules of the server that run on their own (pollers, receivers) */
	interface Processor
	{
		void startActiveModules() throws BridgeGateAS2Exception;

		void stopActiveModules() throws BridgeGateAS2Exception;

		/** hands the message to the modules that handle the action */
		void handle(String action, com.norsalor.as2.message.Message msg, java.util.Map<Object, Object> options) throws BridgeGateAS2Exception;
	}
}
