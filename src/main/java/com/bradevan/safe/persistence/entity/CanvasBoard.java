/*
 * Stores a canvas board or template with its look, lock and favourite flags, its collaborators and
 * public links, and the sessions, solution boards and workspaces it belongs to. Those three are
 * held as DBRef lists. Extra getter and setter pairs with singular names expose the session and
 * solution board lists a second time.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.DBRef;


import lombok.Getter;
import lombok.Setter;

/**
 * A collaboration (canvas) board or template.
 */
@Getter
@Setter
public class CanvasBoard extends BaseEntity {

	private String title;

	private String description;

	/**
	 * "template" for templates, else empty.
	 */
	private String type;

	private String url;

	private String thumbnailPath;

	private String backgroundColor;

	private String backgroundPattern;

	private String folderId;

	private String createdFromBoard;

	/**
	 * A boxed flag separate from BaseEntity's primitive archive; the two are not linked here.
	 */
	private Boolean archived;

	private Boolean favorite;

	private Boolean isSystem;

	private Boolean locked;

	private Long version;

	/**
	 * Raw Map, so both keys and values are untyped.
	 */
	private Map context;

	@DBRef
	private CollaborationType collaborationType;

	private List<Collaborator> collaborators;

	private List<PublicLinks> publicLinks;

	@DBRef
	private List<Session> sessions;

	@DBRef
	private List<SolutionBoard> solutionBoards;

	@DBRef
	private List<WorkSpace> workSpaces;

	private List<String> piInspectAndAdapt;

	/**
	 * Session id to the team ids of that session.
	 */
	private Map<String, List<String>> piTeamArea;

	/**
	 * getSession and the Lombok getter getSessions return the same list, so either property name
	 * reads it.
	 */
	public List<Session> getSession() {
		return sessions;
	}

	/**
	 * Writes the same sessions field as setSessions.
	 */
	public void setSession(List<Session> sessions) {
		this.sessions = sessions;
	}

	/**
	 * Same pairing as the session accessors, for the solutionBoards list.
	 */
	public List<SolutionBoard> getSolutionBoard() {
		return solutionBoards;
	}

	public void setSolutionBoard(List<SolutionBoard> solutionBoards) {
		this.solutionBoards = solutionBoards;
	}

}
