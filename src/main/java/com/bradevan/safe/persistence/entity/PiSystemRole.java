/*
 * PI role with a title and a built-in flag.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A role people can hold in a PI journey (RTE, Product Manager...); system roles come built in.
 */
@Getter
@Setter
public class PiSystemRole extends BaseEntity {

	private String title;

	private Boolean isSystem;

	public PiSystemRole() {
	}

	/**
	 * Sets only the title; isSystem stays null.
	 */
	public PiSystemRole(String title) {
		this.title = title;
	}
}
