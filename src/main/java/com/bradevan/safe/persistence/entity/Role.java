/*
 * Role with a title and a set of restriction names, so duplicate names collapse.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A named role of a tenant with the restrictions its holders get.
 */
@Getter
@Setter
public class Role extends BaseEntity {

	private String title;

	private Set<String> restrictions;

	public Role() {
	}

	/**
	 * Builds a role known only by its id.
	 */
	public Role(String id) {
		super(id);
	}
}
