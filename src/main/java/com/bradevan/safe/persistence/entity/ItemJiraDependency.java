/*
 * Stores a dependency between two items as synced from an ALM: the ids on both sides, the raw Jira
 * or TFS issue data in separate fields, and tracking fields such as status, people, dates,
 * conversations and watchers.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.TFSIssue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A dependency link of an item as the ALM (Jira or TFS) holds it, from a source item to a target
 * issue, with the same tracking fields as an ItemLink.
 */
@Getter
@Setter
public class ItemJiraDependency extends BaseEntity {

	private String jiraDependencyId;

	private String sessionBoardId;

	private String solutionId;

	private String sourceItemId;

	private String targetItemId;

	private String sourceBacklogItemId;

	private String targetBacklogItemId;

	private String sourceExternaId;

	private String targetExternaId;

	private String generatedId;

	private JiraIssue targetJiraIssue;

	private TFSIssue sourceTFSItem;

	private TFSIssue targetTFSItem;

	private JiraIssueLinkType linkType;

	private String tfsLinkType;

	private String direction;

	private String type;

	private String status;

	private Boolean isTFS;

	private Boolean isOrg;

	private String almId;

	private String kendisKey;

	private String description;

	private String richDescription;

	private Date raisedOn;

	private Date resolvedOn;

	private Date dueDate;

	@DBRef
	private Status wfStatus;

	@DBRef
	private User responsible;

	@DBRef
	private User reporter;

	/**
	 * Lazy reference: conversations are loaded only when the list is first used; new instances
	 * start with an empty list.
	 */
	@DBRef(lazy = true)
	private List<Conversation> conversations = new ArrayList<Conversation>();

	/**
	 * Starts empty rather than null, so adding a watcher to a new dependency needs no null check.
	 */
	@DBRef
	private List<Watcher> watcherList = new ArrayList<Watcher>();

	private String lineDirection;

	private String lineDirectionSaveAs;

	private boolean statusManuallySet;

	/**
	 * Transient, like targetItem: the loaded item is held in memory only and never saved.
	 */
	@Transient
	private Item sourceItem;

	@Transient
	private Item targetItem;

	public ItemJiraDependency() {
	}

	/**
	 * Builds a dependency known only by id, with all other fields at their defaults.
	 */
	public ItemJiraDependency(String id) {
		super(id);
	}
}
