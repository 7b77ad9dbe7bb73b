/*
 * Holds an Azure DevOps OAuth token. It is built empty or from a map, and isEmptyToken checks that
 * both tokens are present.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Map;

import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.Setter;

/**
 * Azure DevOps OAuth token of an ALM account; expiresAt is a local ISO date-time.
 */
@Getter
@Setter
public class AzureOAuthToken {

	private String accessToken;

	private String refreshToken;

	private String expiresAt;

	private String tokenType;

	public AzureOAuthToken() {
	}

	/**
	 * Reads the token from its JSON form (keys named as the fields).
	 */
	public AzureOAuthToken(Map<String, Object> map) {
		// Casts directly to String, so a missing key gives null and a non-string value throws
		// ClassCastException.
		this.accessToken = (String) map.get("accessToken");
		this.refreshToken = (String) map.get("refreshToken");
		// Uses String.valueOf, so a non-string expiry such as a number is kept as text.
		this.expiresAt = map.get("expiresAt") != null ? String.valueOf(map.get("expiresAt")) : null;
		this.tokenType = (String) map.get("tokenType");
	}

	/**
	 * True when there is no token or it lacks the access or refresh token.
	 */
	public static boolean isEmptyToken(AzureOAuthToken token) {
		if (!PropertyValidator.isValid(token)) {
			return true;
		}
		// Non-empty only when both the access and refresh tokens pass PropertyValidator.isValid. A
		// token that has an access token but no refresh token still counts as empty.
		return !(PropertyValidator.isValid(token.getAccessToken()) && PropertyValidator.isValid(token.getRefreshToken()));
	}

}
