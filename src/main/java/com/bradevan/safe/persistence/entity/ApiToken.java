/*
 * Stores a provider name and its token string as one document.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * An API token of an outside provider (e.g. "Okta").
 */
@Getter
@Setter
public class ApiToken extends BaseEntity {

	private String provider;

	private String token;

}
