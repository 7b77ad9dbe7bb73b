/*
 * Saves a named board filter with its settings as JSON text, tied to a session or solution board
 * and to a user by both a plain id and a DBRef.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A saved filter of a board; shared when userId is null.
 */
@Getter
@Setter
public class BoardFilter extends BaseEntity {

	private String filterName;

	private String description;

	private String type;

	/**
	 * The filter settings as JSON text.
	 */
	private String filters;

	private String sessionId;

	private String solutionBoardId;

	private String userId;

	@DBRef
	private User user;

}
