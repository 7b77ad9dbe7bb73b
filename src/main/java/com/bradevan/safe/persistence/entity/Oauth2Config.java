/*
 * Stores one OAuth2 provider's client id and secret, domain, prefix and redirect address.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * OAuth2 sign-in settings of one provider (e.g. "okta").
 */
@Getter
@Setter
public class Oauth2Config extends BaseEntity {

	private String provider;

	private String prefix;

	private String domain;

	private String clientId;

	private String clientSecret;

	private String redirectUrl;
}
