/*
 * Plain result value pairing a group id with its item count.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One group (a status or a team, by id) of a graph widget with the count of its items.
 */
@Getter
@Setter
public class GraphGroup {

	private String id;

	/**
	 * Primitive, so an unset count reads as zero.
	 */
	private int count;
}
