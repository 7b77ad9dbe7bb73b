/*
 * Holds the Jira OAuth settings of a connection: token, verifier, consumer and private keys,
 * access and refresh tokens with expiry, scope, cloud flag, cloud id and auth scheme. Jackson
 * reads the secret fields from input but never writes them out. toString renders every field as
 * JSON through Gson.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.Serializable;
import java.util.HashMap;

public class JiraOauthToken implements Serializable {

	/**
	 * WRITE_ONLY lets Jackson read this from incoming JSON but leaves it out of serialized output.
	 * The same holds for each field marked this way.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String oauthToken;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String oauthVerfier;

	private String consumerKey;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String privateKey;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String accessToken;

	private String scope;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String refreshToken;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String expiresAt;

	public enum ServerAuthType {
		AUTH_1_0, AUTH_2_0
	}

	private boolean isCloud = false;
	/**
	 * Defaults to AUTH_1_0. It must not be null when toString runs, since name() is called on it.
	 */
	private ServerAuthType serverAuthType = ServerAuthType.AUTH_1_0;
	private String cloudId;

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthVerfier() {
		return oauthVerfier;
	}

	public void setOauthVerfier(String oauthVerfier) {
		this.oauthVerfier = oauthVerfier;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Returns false only when the token and both its access and refresh tokens pass
	 * PropertyValidator.isValid. A token that fails, or either of those two failing, gives true.
	 */
	public static boolean isEmptyJiraAuth2Token(JiraOauthToken token) {
		if (!PropertyValidator.isValid(token)) {
			return true;
		}
		if (PropertyValidator.isValid(token.getAccessToken()) && PropertyValidator.isValid(token.getRefreshToken())) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public String toString() {
		// Unlike the Jackson output, this map includes the write-only values. HashMap gives no
		// fixed key order in the JSON.
		HashMap<String, String> jsonHashMap = new HashMap<>();
		jsonHashMap.put("oauthToken", oauthToken);
		jsonHashMap.put("oauthVerfier", oauthVerfier);
		jsonHashMap.put("consumerKey", consumerKey);
		jsonHashMap.put("privateKey", privateKey);
		jsonHashMap.put("accessToken", accessToken);
		jsonHashMap.put("cloudId", cloudId);
		jsonHashMap.put("refreshToken", refreshToken);
		jsonHashMap.put("expiresAt", expiresAt);
		jsonHashMap.put("scope", scope);
		jsonHashMap.put("isCloud", Boolean.toString(isCloud));
		jsonHashMap.put("serverAuthType", serverAuthType.name());

		Gson gson = new Gson();
		String jsonOutput = gson.toJson(jsonHashMap);
		return jsonOutput;

	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(String expiresAt) {
		this.expiresAt = expiresAt;
	}

	/**
	 * Without this annotation, Jackson would name the property cloud, taken from the isCloud
	 * getter.
	 */
	@JsonProperty(value = "isCloud")
	public boolean isCloud() {
		return isCloud;
	}

	public void setCloud(boolean isCloud) {
		this.isCloud = isCloud;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public ServerAuthType getServerAuthType() {
		return serverAuthType;
	}

	public void setServerAuthType(ServerAuthType serverAuthType) {
		this.serverAuthType = serverAuthType;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

}
