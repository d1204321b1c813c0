/*
 * Declares how a SAML identity-provider redirect URL is requested from the request settings and
 * relay state.
 */
package com.norsalor.bridgegate.services.auth.saml;

public interface LoginService {
	String getAuthNRedirectUrl(
			String pAssertionConsumerServiceUrl,
			String pIssuerId,
			String pCert,
			String pGroup,
			String pDestination,
			String pRelayState
			);
}
