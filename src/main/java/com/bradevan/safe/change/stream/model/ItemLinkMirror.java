/*
 * Holds a copy of an item link from the change stream.
 */
package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.User;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Mirror of a dependency between items, with its workflow status, people and ALM dependency. */
@Getter
@Setter
public class ItemLinkMirror extends BaseEntityMirror {

	private String type;

	private String title;

	private String status;

	/**
	 * A nested StatusMirror, kept alongside the plain-text status.
	 */
	private StatusMirror wfStatus;

	/**
	 * responsible and reporter are full User objects embedded in the mirror, not ids.
	 */
	private User responsible;

	private User reporter;

	private String sessionBoardId;

	private String solutionId;

	private String sourceItemId;

	private String targetItemId;

	private String sourceSessionId;

	private String targetSessionId;

	private String level;

	private Date dueDate;

	private Date raisedOn;

	private Date resolvedOn;

	/**
	 * The linked ALM dependency, nested in full, or null when the link has none.
	 */
	private ItemJiraDependencyMirror jiraDependency;
}
