package com.norsalor.as2.partner;

import com.norsalor.as2.BridgeGateAS2Exception;

/**
 * A partnership factory that can load its partnerships again.
 */
public interface RefreshablePartnershipFactory
{
	/**
	 * loads the partnerships again; a failure comes as BridgeGateAS2Exception.
	 */
	void refresh() throws BridgeGateAS2Exception;
}
