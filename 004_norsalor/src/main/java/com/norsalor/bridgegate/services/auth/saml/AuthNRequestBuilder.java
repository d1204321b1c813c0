package com.norsalor.bridgegate.services.auth.saml;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.xml.ConfigurationException;

import java.util.UUID;

/**
 * Builds the SAML 2 authentication request sent to the identity provider: a new id, the time, this
 * server as issuer, where the answer must be posted (HTTP-POST), the destination, and a name id policy
 * that lets the provider create an identifier (SP name qualifier: the group users join, when given). The
 * provider's certificate is used to check its response, not in the request.
 */
public class AuthNRequestBuilder {

    public AuthnRequest buildAuthenticationRequest(String assertionConsumerServiceUrl, String issuerId, String cert, String group, String destination)
            throws ConfigurationException {
        // OpenSAML must be bootstrapped before its builders make objects. This runs on every call.
        DefaultBootstrap.bootstrap();
        Issuer issuer = new IssuerBuilder().buildObject();
        issuer.setValue(issuerId);
        NameIDPolicy policy = new NameIDPolicyBuilder().buildObject();
        // UNSPECIFIED leaves the identifier format to the provider.
        policy.setFormat(NameIDType.UNSPECIFIED);
        policy.setAllowCreate(true);
        if (group != null && !group.isEmpty()) policy.setSPNameQualifier(group);
        AuthnRequest request = new AuthnRequestBuilder().buildObject();
        // A SAML ID is an XML ID and cannot start with a digit, which a UUID may. The "_" prefix
        // keeps it valid.
        request.setID("_" + UUID.randomUUID());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setIssuer(issuer);
        request.setNameIDPolicy(policy);
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        request.setAssertionConsumerServiceURL(assertionConsumerServiceUrl);
        // With no destination given, the attribute is left out of the request.
        if (destination != null && !destination.isEmpty()) request.setDestination(destination);
        return request;
    }
}
