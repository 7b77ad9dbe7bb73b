package com.bradevan.safe.alm.jira;

import com.atlassian.oauth.client.JiraOAuthClient;
import com.atlassian.oauth.client.PropertiesClient;
import com.atlassian.oauth.client.JiraOAuthParameters;
import com.google.api.client.http.GenericUrl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

/**
 * The purpose of this utility is to fetch Oauth tokens from Jira. 1. Create a
 * temporary Oauth Token 2. get the access token
 *
 */
public class JiraOauthUtil {
	/**
	 * One client is shared by all static calls on every thread.
	 */
	private static PropertiesClient		propertiesClient	= new PropertiesClient();
	private static JiraOAuthClient		jiraOAuthClient		= new JiraOAuthClient(propertiesClient);

	/**
	 * This method uses atlassian oauth client library to create a temporary
	 * token. It uses two strings cosnumerKey and privateKey to communicate with
	 * Jira. The method returns a tokens map.
	 *
	 * @param consumerKey
	 * @param privateKey
	 * @param authorizationUrl
	 * @param requestTokenUrl
	 * @param tokenAuthorizedUrl
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> getTempTokenMap(String consumerKey, String privateKey, String authorizationUrl, String requestTokenUrl, String tokenAuthorizedUrl) throws Exception {
		// Unlike the other methods here, this one passes failures on to the caller.
		return jiraOAuthClient.getAndAuthorizeTemporaryTokenMap(consumerKey, privateKey, authorizationUrl, requestTokenUrl, tokenAuthorizedUrl);
	}

	/**
	 * this methods authorizes and fetches access token from jira
	 * 
	 * @param oauthToken
	 * @param oauthVerfier
	 * @param consumerKey
	 * @param privateKey
	 * @param accessTokenUrl
	 * @param tokenAuthorizedUrl
	 * @return
	 */
	public static String getAccessToken(String oauthToken, String oauthVerfier, String consumerKey, String privateKey, String accessTokenUrl, String tokenAuthorizedUrl) {

		// Any failure is printed and swallowed, so callers must treat null as "no token".
		try {
			return jiraOAuthClient.getAccessToken(oauthToken, oauthVerfier, consumerKey, privateKey, accessTokenUrl, tokenAuthorizedUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method builds the OAuth authorization header for a Jira REST API
	 * request using the access token.
	 * 
	 * @param accessToken
	 * @param oauthToken
	 * @param oauthVerfier
	 * @param consumerKey
	 * @param privateKey
	 * @param jiraApiUrl
	 * @param reqType
	 * @param accessTokenUrl
	 * @param tokenAuthorizedUrl
	 * @return
	 */
	public static String getAuthorizationHeader(String accessToken, String oauthToken, String oauthVerfier, String consumerKey, String privateKey, String jiraApiUrl, String reqType, String accessTokenUrl, String tokenAuthorizedUrl) {
		try {
			JiraOAuthParameters parameters = jiraOAuthClient.getParameters(accessToken, oauthVerfier, consumerKey, privateKey, accessTokenUrl);
			// Nonce and timestamp are set fresh on each call and must be in place before signing,
			// because the OAuth 1.0 signature covers both. A header built here is therefore good
			// for one request only.
			parameters.computeNonce();
			parameters.computeTimestamp();
			try {
				// The signature binds the request method and this exact URL. A header made for GET
				// on one URL does not fit another method or URL.
				parameters.computeSignature(reqType, new GenericUrl(jiraApiUrl), tokenAuthorizedUrl);
				return parameters.getAuthorizationHeader();
			} catch (GeneralSecurityException e) {
				// Wraps the error as an IOException so it reaches the outer IOException handler,
				// which prints it and returns null.
				IOException io = new IOException();
				io.initCause(e);
				throw io;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
