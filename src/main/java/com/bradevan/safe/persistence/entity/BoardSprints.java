/*
 * Plain embedded value, not a BaseEntity, that names a sprint by session id, sprint id and title.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A sprint of a board session, kept on an entity (e.g. the sprints a risk affects).
 */
@Getter
@Setter
public class BoardSprints {

	private String sessionId;

	private String sprintId;

	private String sprintTitle;

}
