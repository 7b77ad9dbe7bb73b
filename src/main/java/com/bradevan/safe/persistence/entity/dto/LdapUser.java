/*
 * Carries a user or group read from a directory or SSO source, with its groups and other
 * attributes as string lists, plus provider and origin. It is Serializable so it can be passed
 * across serialization boundaries.
 */
package com.bradevan.safe.persistence.entity.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A user or group read from a directory (LDAP) or an SSO assertion.
 */
@Getter
@Setter
public class LdapUser implements Serializable {

	private String id;

	private String dn;

	private String type;

	private String email;

	private String firstName;

	private String lastName;

	private String displayName;

	/**
	 * Starts as an empty list, so callers can append without a null check; a setter call can still
	 * replace it with null.
	 */
	private List<String> groups = new ArrayList<>();

	private List<String> otherAttributes = new ArrayList<>();

	private String provider;

	private String origin;
}
