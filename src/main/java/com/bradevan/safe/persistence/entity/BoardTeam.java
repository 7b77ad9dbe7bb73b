/*
 * Plain embedded value, not a BaseEntity, that names a team of a session by its own id, session
 * id, team id and title.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A team of a board session, kept on an entity (e.g. the teams a risk affects).
 */
@Getter
@Setter
public class BoardTeam {

	private String id;

	private String sessionId;

	private String teamId;

	private String teamTitle;

}
