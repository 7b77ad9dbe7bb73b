/*
 * Stores a collaboration board kind with its title, its default origin, and DBRef lists of the
 * sessions, solution boards and workspaces that offer it.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of collaboration board, available in the sessions, solution boards or workspaces listed.
 */
@Getter
@Setter
public class CollaborationType extends BaseEntity {

	private String title;

	/**
	 * Where the type was created by default: "session", "sessionInspect", "sessionTeam", "solution", "workspace"...
	 */
	private String defaultOrigin;

	@DBRef
	private List<Session> sessions;

	@DBRef
	private List<SolutionBoard> solutionBoards;

	@DBRef
	private List<WorkSpace> workSpaces;

}
