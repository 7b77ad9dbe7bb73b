/*
 * Assembles the two request objects of the OAuth 1.0a handshake with Jira: the temporary-token
 * request, and the access-token request that trades the temporary token and its verifier for an
 * access token. Both get the consumer key, an RSA signer built from the same Base64 private key,
 * and a new Apache HTTP transport; the caller executes them. The temporary token must be fetched
 * and authorized first, since its token and verifier feed the access-token request.
 */
package com.atlassian.oauth.client;

import com.google.api.client.auth.oauth.OAuthRsaSigner;
import com.google.api.client.http.apache.ApacheHttpTransport;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds the temporary-token and access-token requests, signed RSA-SHA1 with the consumer's
 * private key (PKCS#8, Base64).
 */
public class JiraOAuthTokenFactory {

	private final String requestTokenUrl;

	public JiraOAuthTokenFactory(String jiraBaseUrl) {
		this.requestTokenUrl = jiraBaseUrl + "/plugins/servlet/oauth/request-token";
	}

	/**
	 * @param requestTokenUrl the request-token URL, or null for the one of the Jira base URL
	 */
	public JiraOAuthGetTemporaryToken getTemporaryToken(String consumerKey, String privateKey, String requestTokenUrl)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		JiraOAuthGetTemporaryToken temporaryToken = new JiraOAuthGetTemporaryToken(requestTokenUrl != null ? requestTokenUrl : this.requestTokenUrl);
		temporaryToken.consumerKey = consumerKey;
		temporaryToken.signer = getOAuthRsaSigner(privateKey);
		temporaryToken.transport = new ApacheHttpTransport();
		// oob asks Jira to show the verifier to the user instead of redirecting to a callback.
		temporaryToken.callback = "oob";
		return temporaryToken;
	}

	/**
	 * @param tmpToken the temporary token
	 * @param secret the verifier the user got when authorizing the temporary token
	 * @param accessTokenUrl the access-token URL
	 */
	public JiraOAuthGetAccessToken getJiraOAuthGetAccessToken(String tmpToken, String secret, String consumerKey, String privateKey,
			String accessTokenUrl) throws NoSuchAlgorithmException, InvalidKeySpecException {
		JiraOAuthGetAccessToken accessToken = new JiraOAuthGetAccessToken(accessTokenUrl);
		accessToken.consumerKey = consumerKey;
		accessToken.signer = getOAuthRsaSigner(privateKey);
		accessToken.transport = new ApacheHttpTransport();
		accessToken.verifier = secret;
		accessToken.temporaryToken = tmpToken;
		return accessToken;
	}

	private static OAuthRsaSigner getOAuthRsaSigner(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Base64 text that does not decode to a PKCS#8 RSA key makes generatePrivate throw
		// InvalidKeySpecException.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
		OAuthRsaSigner signer = new OAuthRsaSigner();
		signer.privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
		return signer;
	}

}
