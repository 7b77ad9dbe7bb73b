/*
 * Persists a named filter for one release train, wrapping a Criteria rule set.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A saved item filter of a release train (a user's own, or shared when userId is null).
 * filterSource tells filters derived from an ALM filter ("jira", "tfs") apart.
 */
@Getter
@Setter
public class FilterCriteria extends BaseEntity {

	private String name;

	private String releaseTrainId;

	private String userId;

	private Integer level;

	private String filterSource;

	/**
	 * The rules themselves, embedded in this document rather than referenced.
	 */
	private Criteria criteria;
}
