/*
 * Plain holder, not an entity subclass, that ties a board index to an item's parent, its team
 * containers and its Jira issue link types.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.annotations.PushField;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class SingleItem {
	private Integer boardIndex;

	/**
	 * Lazy reference: the parent item is loaded only when first accessed.
	 */
	@PushField
	@DBRef(lazy = true)
	private Item parent;

	/**
	 * Eager reference: every team container is resolved when this object is read.
	 */
	@DBRef(lazy = false)
	private List<TeamContainer> teamContainers;

	@PushField
	private List<JiraIssueLinkType> linkTypes;

	public Integer getBoardIndex() {
		return boardIndex;
	}

	public void setBoardIndex(Integer boardIndex) {
		this.boardIndex = boardIndex;
	}

	public Item getParent() {
		return parent;
	}

	public void setParent(Item parent) {
		this.parent = parent;
	}

	public List<TeamContainer> getTeamContainers() {
		return teamContainers;
	}

	public void setTeamContainers(List<TeamContainer> teamContainers) {
		this.teamContainers = teamContainers;
	}

	public List<JiraIssueLinkType> getLinkTypes() {
		return linkTypes;
	}

	public void setLinkTypes(List<JiraIssueLinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}

}
