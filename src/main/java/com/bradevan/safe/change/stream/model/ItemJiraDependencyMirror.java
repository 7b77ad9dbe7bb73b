/*
 * Holds a copy of a dependency as read from the change stream, plus the inherited BaseEntityMirror
 * fields.
 */
package com.bradevan.safe.change.stream.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Mirror of an ALM (Jira/TFS) dependency: its ends, type and state. */
@Getter
@Setter
public class ItemJiraDependencyMirror extends BaseEntityMirror {

	private String jiraDependencyId;

	private String sessionBoardId;

	private String solutionId;

	private String sourceItemId;

	private String targetItemId;

	/**
	 * The backlog item ids are kept alongside sourceItemId and targetItemId; the mirror stores
	 * both pairs as read.
	 */
	private String sourceBacklogItemId;

	private String targetBacklogItemId;

	private String type;

	/**
	 * Stored beside type, for links that come from Azure DevOps.
	 */
	private String tfsLinkType;

	private String direction;

	private String status;

	private String almId;

	private String kendisKey;

	private Date raisedOn;

	private Date resolvedOn;

	private Date dueDate;
}
