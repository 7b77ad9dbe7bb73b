/*
 * Embedded sharing entry, not a BaseEntity. It holds an internal user and an external user by
 * DBRef, an access string, admin and external flags, and a company id and token.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A user sharing a canvas board or folder, with the access given.
 */
@Getter
@Setter
public class Collaborator {

	@DBRef
	private User user;

	private String access;

	private Boolean admin;

	/**
	 * Primitive, so it defaults to false, unlike the boxed admin.
	 */
	private boolean external;

	@DBRef
	private User externalUser;

	private String companyId;

	private String token;

}
