/*
 * Sends the OAuth access-token request and turns the reply into an OAuthCredentialsResponse.
 * executeNonSSL picks an HTTP transport: if the "keystore" environment variable is set, it builds
 * a client-certificate SSL context from a PKCS12 file under SystemUtil.kendisHomeFolderPath;
 * otherwise it uses a default Apache transport. It then signs the request through
 * JiraOAuthParameters, which also carries the token-authorized URL, and decodes the form-encoded
 * body.
 */
package com.atlassian.oauth.client;

import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedParser;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SystemUtil;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JiraOAuthGetAccessToken extends OAuthGetAccessToken
{
    /**
     * Static, so the key managers are loaded once and shared by every instance; later calls reuse
     * them even if the keystore variables change.
     */
    private static KeyManagerFactory kmf;
    public JiraOAuthGetAccessToken(String authorizationServerUrl)
    {
	super(authorizationServerUrl);
	usePost = true;
    }

    public final OAuthCredentialsResponse executeNonSSL(String tokenAuthorizedUrl) throws Exception   {
	HttpRequestFactory requestFactory = null;
	String keystoreName = System.getenv("keystore");
	SSLContext sslContext = null;
	if(keystoreName != null)
	{
	String keystore_password = System.getenv("keystore_password");
	// The same password opens the keystore and unlocks its keys, so when PropertyValidator.isValid
	// rejects it the call stops with a 500-coded exception.
	if(!PropertyValidator.isValid(keystore_password))
	    throw  new BradevanJiraException(500, "keystore_password is missing in environment variable");
	sslContext = SSLContext.getInstance("SSL");
	if(kmf == null)
	{    
	    KeyStore keyStore = KeyStore.getInstance("PKCS12");
	    // Runs only while kmf is still null; if the named file is absent, FileInputStream throws
	    // here, since this class does no existence check first.
	    try(FileInputStream fis = new FileInputStream(SystemUtil.kendisHomeFolderPath+"/"+keystoreName)) {
	       keyStore.load(fis, keystore_password.toCharArray());
	    }

        // Create key manager
	     kmf = KeyManagerFactory.getInstance("SunX509"); 
	     kmf.init(keyStore, keystore_password.toCharArray());
	}
	// Passing null trust managers leaves server certificate checks to the platform defaults; only
	// the client key material is supplied.
	sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

	requestFactory = new ApacheHttpTransport.Builder()
									.setSocketFactory(new org.apache.http.conn.ssl.SSLSocketFactory(sslContext))
									.build().createRequestFactory();
	}else
	{
	
	    requestFactory = new ApacheHttpTransport.Builder()
							.build().createRequestFactory();

	}
	HttpRequest request = requestFactory.buildRequest(usePost ? "POST" : "GET", this, null);
	JiraOAuthParameters oAuthParameters = new JiraOAuthParameters(createParameters());
	oAuthParameters.setTokenAuthorizedUrl(tokenAuthorizedUrl);
	// The nonce is computed explicitly before intercept signs the request; the temporary-token
	// class skips this call.
	oAuthParameters.computeNonce();
	oAuthParameters.intercept(request);
	HttpResponse response = request.execute();
	// A limit of 0 keeps the response body, which holds the token and its secret, out of the
	// transport's content logging.
	response.setContentLoggingLimit(0);
	OAuthCredentialsResponse oauthCredentialsResponse = new OAuthCredentialsResponse();
	// Fills the response's token and token-secret fields from the form-encoded body.
	UrlEncodedParser.parse(response.parseAsString(), oauthCredentialsResponse);
	return oauthCredentialsResponse;
   }
}
