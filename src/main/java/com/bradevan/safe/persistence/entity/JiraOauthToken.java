/*
 * Carries OAuth credentials and connection details for a Jira server or cloud site, for both JSON
 * binding and Java serialization. Secret values are marked Jackson WRITE_ONLY, so they can be read
 * in from JSON but are left out when the object is written out as JSON. toString builds its own
 * JSON through Gson, and that output does include them. isEmptyJiraAuth2Token decides whether a
 * token holds both an access token and a refresh token.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.Serializable;
import java.util.HashMap;

public class JiraOauthToken implements Serializable {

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
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private Long expiresIn;

	/**
	 * Kind of server authorization in use. New instances start at AUTH_1_0.
	 */
	public enum ServerAuthType {
		AUTH_1_0, AUTH_2_0, AUTH_2_0_3LO
	};

	/**
	 * Defaults to false. It appears in JSON as isCloud through the annotated getter below.
	 */
	private boolean isCloud = false;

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
	 * Returns true when the object itself fails PropertyValidator.isValid, or when either the
	 * access token or the refresh token fails it. It returns false only when both tokens pass, so
	 * a token with an access token but no refresh token counts as empty.
	 */
	public static boolean isEmptyJiraAuth2Token(JiraOauthToken jiraOauthToken) {
		if (!PropertyValidator.isValid(jiraOauthToken)) {
			return true;
		}
		if (PropertyValidator.isValid(jiraOauthToken.getAccessToken())
				&& PropertyValidator.isValid(jiraOauthToken.getRefreshToken())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final HashMap<String, String> map = new HashMap<>();
		map.put("oauthToken", oauthToken);
		map.put("oauthVerfier", oauthVerfier);
		map.put("consumerKey", consumerKey);
		map.put("privateKey", privateKey);
		map.put("accessToken", accessToken);
		map.put("cloudId", cloudId);

		map.put("refreshToken", refreshToken);
		map.put("expiresAt", expiresAt);
		map.put("scope", scope);
		map.put("isCloud", Boolean.toString(isCloud));
		map.put("serverAuthType", serverAuthType.name());
		final Gson gson = new Gson();
		final String jsonauthMapJSON = gson.toJson(map);

		return jsonauthMapJSON;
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

	public Long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}

	/**
	 * Without this annotation, Jackson would derive the property name cloud from the is-prefixed
	 * getter.
	 */
	@JsonProperty("isCloud")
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
