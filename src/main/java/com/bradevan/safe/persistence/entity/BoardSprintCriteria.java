/*
 * Embedded value, not a BaseEntity, so it has no tenant or audit fields. It holds a sprint id with
 * boxed epoch-millisecond bounds.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * The sprint a dashboard widget shows; dates are epoch milliseconds.
 */
@Getter
@Setter
public class BoardSprintCriteria {

	private String id;

	private Long startDate;

	private Long endDate;

}
