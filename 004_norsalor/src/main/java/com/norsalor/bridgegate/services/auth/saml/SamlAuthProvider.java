/*
 * Builds a SAML authentication request from the auth service's parameters and turns it into a
 * browser redirect URL. authenticate() calls fetchRequestInfo, which reads the parameters and
 * hands them to getAuthNRedirectUrl; that builds the request with AuthNRequestBuilder and then
 * encodes it through generateSAMLRequest. The username-based methods answer without contacting any
 * identity provider.
 */
package com.norsalor.bridgegate.services.auth.saml;

import com.norsalor.bridgegate.services.auth.AuthProviderException;
import com.norsalor.bridgegate.services.auth.BaseAuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public class SamlAuthProvider extends BaseAuthProvider implements LoginService {

	
	@Override
	public boolean authenticate(String pUsername, String pPassword)
			throws AuthProviderException {

		// Any username and password pass here; neither value is read.
		return true;
	}
	
	@Override
	public boolean authenticate() throws AuthProviderException {
		boolean retVal = false;
		
		try {
			fetchRequestInfo();
			// Success means only that a redirect URL could be built; the URL itself is discarded.
			retVal = true;
		} catch (Exception e) {
			
			// Any failure is printed and reported as false rather than rethrown.
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	public String fetchRequestInfo() throws Exception {
		//get parameters
		Hashtable<String,String> params = 
				getAuthService().getParameters();
		
		// These empty defaults are overwritten below, so a missing parameter ends up null, not
		// empty.
		String assertionConsumerServiceUrl = "";
		String issuerId = "";
		String cert = "";
		String grp = "";
		String destination = "";
		
		assertionConsumerServiceUrl = params.get("SAML_URL");
		issuerId = params.get("ISSUER_ID");
		cert = params.get("CERT");
		grp = params.get("GROUP");
		destination = params.get("DESTINATION");
		
		// A null relay state means the URL gets no RelayState part.
		return getAuthNRedirectUrl(assertionConsumerServiceUrl, issuerId, cert, grp, destination, null);
	}

	/** The URL that sends the browser to the identity provider with the request (and the relay state, when given). */
	@Override
	public String getAuthNRedirectUrl(String assertionConsumerServiceUrl, String issuerId, String cert, String grp,
			String destination, String relayState) {
		try {
			AuthNRequestBuilder authNRequestBuilder = new AuthNRequestBuilder();
			//build request
			AuthnRequest authRequest = authNRequestBuilder.buildAuthenticationRequest(
					assertionConsumerServiceUrl,
					issuerId, 
					cert, 
					grp, 
					destination);
			
			//generate saml request				
			String samlRequest = generateSAMLRequest(authRequest);
			
			//generate URL to be used in the browser redirect 
			String	url = assertionConsumerServiceUrl + "?SAMLRequest=" + samlRequest;
			// RelayState is added only when non-empty and is encoded separately; the SAMLRequest
			// value is already URL-encoded.
			if (relayState != null && !relayState.isEmpty()) {
				url += "&RelayState=" + URLEncoder.encode(relayState, "UTF-8");
			}
			return url;
		} catch (Exception e) {
			// Checked and unchecked failures alike are rethrown unchecked, keeping the cause.
			throw new IllegalStateException("SAML request not built: " + e.getMessage(), e);
		}
	}

	public String generateSAMLRequest(AuthnRequest authRequest) throws Exception{
		try {
			// Bootstrap runs on every call; a configuration failure is only printed and
			// marshalling is still attempted.
			DefaultBootstrap.bootstrap();
		}catch (ConfigurationException ce) {
			ce.printStackTrace();
		}
		// Get the request marshaller
		org.opensaml.xml.io.Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(
				authRequest);

		// Marshall the request
		org.w3c.dom.Element authDOM = marshaller.marshall(authRequest);

		StringWriter rspWrt = new StringWriter();
		XMLHelper.writeNode(authDOM, rspWrt);
		String messageXML = rspWrt.toString();
		
		// With nowrap set to true the output is raw DEFLATE, without the zlib header and checksum.
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(
				byteArrayOutputStream, deflater);
		// getBytes uses the platform default charset.
		deflaterOutputStream.write(messageXML.getBytes());
		// Closing finishes the compressed stream, so every byte is in the buffer before it is
		// read.
		deflaterOutputStream.close();
		String samlRequest = Base64.encodeBytes(
				byteArrayOutputStream.toByteArray(), Base64.DONT_BREAK_LINES);
		
		// Base64 text can contain '+', '/' and '=', so it is URL-encoded before going into the
		// query string.
		return URLEncoder.encode(samlRequest,"UTF-8");
	}

	@Override
	public boolean doesExist(String pUsername)
			throws AuthProviderException {
		// No username is ever reported as existing.
		return false;
	}

	@Override
	public List<String> getGroupNamesForUser(String pUsername)
			throws AuthProviderException {
		// The only group returned is the username itself, as a fixed-size one-element list.
		return Arrays.asList(pUsername);
	}

}
