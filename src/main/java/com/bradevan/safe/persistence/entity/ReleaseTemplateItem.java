/*
 * One step of a release template, either a PHASE or a MILESTONE.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A phase or milestone of a release template: it starts startAfterDays after the item before it
 * and a phase lasts durationInDays.
 */
@Getter
@Setter
public class ReleaseTemplateItem extends BaseEntity {

	public static enum Type {
		PHASE, MILESTONE
	}

	private String title;

	private String description;

	private Type type;

	/**
	 * Primitive ints, so both day counts default to 0 when unset.
	 */
	private int startAfterDays;

	private int durationInDays;
}
