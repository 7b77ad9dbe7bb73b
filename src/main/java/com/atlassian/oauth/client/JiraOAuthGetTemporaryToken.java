/*
 * Requests an OAuth temporary token with a signed POST and returns the parsed token and secret. It
 * uses a client-certificate SSL transport only when the "keystore" variable is set and the named
 * file exists under SystemUtil.kendisHomeFolderPath. In every other case it falls back to a
 * default Apache transport. Signing goes through JiraOAuthParameters built from createParameters,
 * with the token-authorized URL attached before intercept.
 */
package com.atlassian.oauth.client;

import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedParser;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JiraOAuthGetTemporaryToken extends OAuthGetTemporaryToken {
	/**
	 * Static cache: the PKCS12 keystore is read only on the first SSL call, and every later call
	 * in any instance reuses these key managers.
	 */
	private static KeyManagerFactory kmf;

	public JiraOAuthGetTemporaryToken(String authorizationServerUrl) {
		super(authorizationServerUrl);
		usePost = true;
	}

	public final OAuthCredentialsResponse executeNonSSL(String tokenAuthorizedUrl) throws Exception {
		HttpRequestFactory requestFactory = null;
		String keystore = System.getenv("keystore");
		SSLContext sslContext = null;
		// Built even when the variable is null, which gives a path ending in "/null"; the null
		// test on the next line keeps that path from being used.
		File keyStoreFile = new File(SystemUtil.kendisHomeFolderPath + "/" + keystore);
		// Both conditions must hold, so a missing file selects the plain transport instead of
		// raising an error.
		if (keystore != null && keyStoreFile.exists()) {
			String keystore_password = System.getenv("keystore_password");
			if (!PropertyValidator.isValid(keystore_password))
				throw new BradevanJiraException(500, "keystore_password is missing in environment variable");
			sslContext = SSLContext.getInstance("SSL");
			if (kmf == null) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
					keyStore.load(fis, keystore_password.toCharArray());
				}

				// Create key manager
				kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(keyStore, keystore_password.toCharArray());
			}
			// Null trust managers mean the platform default trust store checks the server
			// certificate.
			sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

			requestFactory = new ApacheHttpTransport.Builder()
					.setSocketFactory(new org.apache.http.conn.ssl.SSLSocketFactory(sslContext)).build()
					.createRequestFactory();
		} else {

			requestFactory = new ApacheHttpTransport.Builder().build()
					.createRequestFactory();

		}
		HttpRequest request = requestFactory.buildRequest(usePost ? "POST" : "GET", this, null);
		JiraOAuthParameters oAuthParameters = new JiraOAuthParameters(createParameters());
		oAuthParameters.setTokenAuthorizedUrl(tokenAuthorizedUrl);
		oAuthParameters.intercept(request);
		HttpResponse response = request.execute();
		// Zero disables content logging for this response, so the returned token secret is not
		// logged.
		response.setContentLoggingLimit(0);
		OAuthCredentialsResponse oauthCredentialsResponse = new OAuthCredentialsResponse();
		// Copies the form-encoded token and token secret into the response object's fields.
		UrlEncodedParser.parse(response.parseAsString(), oauthCredentialsResponse);
		return oauthCredentialsResponse;
	}
}
