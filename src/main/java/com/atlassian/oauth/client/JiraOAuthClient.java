package com.atlassian.oauth.client;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

/**
 * An OAuth client enabling logging into JIRA as a given user.
 *
 * Basically there are three steps with OAuth.
 * 1- As the user, perform a request for a temporary token, 
 * 2- as the user, go to the authorization screen with the temporary token to authorize your application to take actions on the users behalf
 * 3- perform a request for an access token, using the temporary token and the token secret from "1"
 */
public class JiraOAuthClient
{
    private final JiraOAuthTokenFactory oAuthGetAccessTokenFactory;
    private final String authorizationUrl;
    public final String jiraBaseUrl;

    public JiraOAuthClient(PropertiesClient propertiesClient) 
    {
	// The base URL comes from the "jira_home" property, and the authorization URL is that base
	// plus a fixed path: base "X" gives "X/plugins/servlet/oauth/authorize".
	this.jiraBaseUrl = propertiesClient.getPropertiesOrDefaults().get("jira_home");
	this.oAuthGetAccessTokenFactory = new JiraOAuthTokenFactory(jiraBaseUrl);
	this.authorizationUrl = jiraBaseUrl + "/plugins/servlet/oauth/authorize";
    }

    /**
     * Executes step 1
     * @return the temporary token
     */
    public String getAndAuthorizeTemporaryToken(String consumer_key, String private_key) throws Exception
    {
	JiraOAuthGetTemporaryToken temporaryToken = oAuthGetAccessTokenFactory.getTemporaryToken(consumer_key, private_key, null);
	// Step 1 request with no token-authorized URL; only the token is returned, so its secret is
	// not kept by this method.
	OAuthCredentialsResponse oAuthCredentialsResponse = temporaryToken.executeNonSSL(null);
	OAuthAuthorizeTemporaryTokenUrl authorizationUrl = new OAuthAuthorizeTemporaryTokenUrl(this.authorizationUrl);
	authorizationUrl.temporaryToken = oAuthCredentialsResponse.token;
	return oAuthCredentialsResponse.token;
    }
    
    /**
     * Executes step 1
     * @return the temporary token ("token") and its secret ("token_secret")
     */
    public Map<String, String> getAndAuthorizeTemporaryTokenMap(String consumer_key, String private_key, String authorizationUrl,String requestTokenUrl,String tokenAuthorizedUrl) throws Exception
    {
	JiraOAuthGetTemporaryToken temporaryToken = oAuthGetAccessTokenFactory.getTemporaryToken(consumer_key, private_key, requestTokenUrl);
	
	Map<String,String> tokens=new HashMap<String, String>();
	OAuthCredentialsResponse oAuthCredentialsResponse = temporaryToken.executeNonSSL(tokenAuthorizedUrl);
	// Step 3 needs both the token and its secret, so callers must keep both values under these
	// keys.
	tokens.put("token", oAuthCredentialsResponse.token);
	tokens.put("token_secret", oAuthCredentialsResponse.tokenSecret);
	OAuthAuthorizeTemporaryTokenUrl urls = new OAuthAuthorizeTemporaryTokenUrl(authorizationUrl);
	urls.temporaryToken = oAuthCredentialsResponse.token;
	return tokens;
    }

    /**
     * Executes step 3
     * @return an access token
     */
    public String getAccessToken(String tmp_token, String secret, String consumer_key, String private_key,String url,String tokenAuthorizedUrl) throws Exception
    {
	// tmp_token and secret are the "token" and "token_secret" values from step 1, taken after the
	// user has authorized in step 2.
	JiraOAuthGetAccessToken oAuthAccessToken = oAuthGetAccessTokenFactory.getJiraOAuthGetAccessToken(tmp_token, secret, consumer_key, private_key, url);
	OAuthCredentialsResponse oAuthCredentialsResponse = oAuthAccessToken.executeNonSSL(tokenAuthorizedUrl);        
	return oAuthCredentialsResponse.token;
    }

    // building parameters manually
    public JiraOAuthParameters getParameters(String tmp_token,String secret, String consumer_key, String private_key,String url) throws NoSuchAlgorithmException, InvalidKeySpecException {
	// Builds the same request as getAccessToken, but only returns its parameters and sends
	// nothing.
	JiraOAuthGetAccessToken oAuthAccessToken = oAuthGetAccessTokenFactory.getJiraOAuthGetAccessToken(tmp_token, secret, consumer_key, private_key, url);
	oAuthAccessToken.verifier = secret;
	return new JiraOAuthParameters(oAuthAccessToken.createParameters());
    }
        
}
