/*
 * Wraps the Google OAuth client parameters so that each outgoing HTTP request gets a fresh nonce,
 * timestamp, signature and Authorization header. intercept runs these steps in that order, because
 * the signature covers the nonce and timestamp. Both intercept and computeSignature sign the URL
 * returned by signedUrl. signedUrl reads the tokenAuthorizedUrl field, which both the setter and
 * computeSignature write.
 */
package com.atlassian.oauth.client;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * OAuth 1.0a parameters whose signature is computed against the URL Jira knows itself by (the
 * token-authorized URL) when Jira is reached under another address: the scheme, host and port of
 * the request URL are replaced by those of that URL before signing.
 */
public class JiraOAuthParameters implements HttpExecuteInterceptor {

	private final OAuthParameters parameters;
	/**
	 * Null, blank or the text "null" all mean the request URL is signed unchanged.
	 * computeSignature overwrites this field, so its value also applies to later intercept calls.
	 */
	private String tokenAuthorizedUrl;

	public JiraOAuthParameters(OAuthParameters parameters) {
		this.parameters = parameters;
	}

	public void setTokenAuthorizedUrl(String tokenAuthorizedUrl) {
		this.tokenAuthorizedUrl = tokenAuthorizedUrl;
	}

	public void computeNonce() {
		parameters.computeNonce();
	}

	public void computeTimestamp() {
		parameters.computeTimestamp();
	}

	public void computeSignature(String requestMethod, GenericUrl requestUrl, String tokenAuthorizedUrl) throws GeneralSecurityException {
		this.tokenAuthorizedUrl = tokenAuthorizedUrl;
		parameters.computeSignature(requestMethod, signedUrl(requestUrl));
	}

	public String getAuthorizationHeader() {
		return parameters.getAuthorizationHeader();
	}

	@Override
	public void intercept(HttpRequest request) throws IOException {
		computeNonce();
		computeTimestamp();
		try {
			parameters.computeSignature(request.getRequestMethod(), signedUrl(request.getUrl()));
		} catch (GeneralSecurityException e) {
			// Wrapped because intercept may only throw IOException.
			throw new IOException(e);
		}
		request.getHeaders().setAuthorization(getAuthorizationHeader());
	}

	private GenericUrl signedUrl(GenericUrl requestUrl) {
		if (tokenAuthorizedUrl == null || tokenAuthorizedUrl.trim().isEmpty() || "null".equals(tokenAuthorizedUrl)) {
			return requestUrl;
		}
		GenericUrl authorized = new GenericUrl(tokenAuthorizedUrl.trim());
		GenericUrl url = requestUrl.clone();
		url.setScheme(authorized.getScheme());
		url.setHost(authorized.getHost());
		url.setPort(authorized.getPort());
		return url;
	}

}
