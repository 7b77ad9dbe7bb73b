/*
 * Embedded share link value with no id; accessLevel is a primitive int, so it defaults to 0 when
 * unset.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A public share link of a board: its token and the access level (an EnumShareBoard code).
 */
@Getter
@Setter
public class PublicLinks {

	private String token;

	private int accessLevel;

	public PublicLinks() {
	}

	public PublicLinks(String token, int accessLevel) {
		this.token = token;
		this.accessLevel = accessLevel;
	}
}
