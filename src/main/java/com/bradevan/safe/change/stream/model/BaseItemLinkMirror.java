/*
 * Mirror of one link record, which ties an item, backlog item, base item or risk to a session,
 * board, team, sprint, lane, kanban, release train or solution. Every id is a plain String except
 * backlogItemId. Backlog item mirrors keep lists and maps of these links as their relations.
 */
package com.bradevan.safe.change.stream.model;

import com.google.gson.annotations.JsonAdapter;

import java.util.Date;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Field;

public class BaseItemLinkMirror extends BaseEntityMirror {

	private String sessionId;

	private String sessionBoardId;

	private String solutionId;

	private String scrumOfScrumId;

	private String teamId;

	private String sprintId;

	private String teamContainerId;

	private String linkType;

	private String baseItemId;

	@Field
	@JsonAdapter(ObjectIdTypeAdapter.class)
	private ObjectId backlogItemId;

	private String itemId;

	private String type;

	private String riskId;

	private String laneId;

	private String kanbanId;

	private String releaseTrainId;

	/**
	 * An Integer, so a missing level stays null and is not read as 0.
	 */
	private Integer backlogLevel;

	/**
	 * Linked items keyed by id, with untyped values. It is null unless set.
	 */
	private Map<String, Object> linkedItemById;

	/**
	 * Defaults to 1.0, so a link with no weight set counts with full weight.
	 */
	private Double weightage = 1.0;

	private Date createdOn;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	public String getSolutionId() {
		return solutionId;
	}

	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public String getScrumOfScrumId() {
		return scrumOfScrumId;
	}

	public void setScrumOfScrumId(String scrumOfScrumId) {
		this.scrumOfScrumId = scrumOfScrumId;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getSprintId() {
		return sprintId;
	}

	public void setSprintId(String sprintId) {
		this.sprintId = sprintId;
	}

	public String getTeamContainerId() {
		return teamContainerId;
	}

	public void setTeamContainerId(String teamContainerId) {
		this.teamContainerId = teamContainerId;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getBaseItemId() {
		return baseItemId;
	}

	public void setBaseItemId(String baseItemId) {
		this.baseItemId = baseItemId;
	}

	public ObjectId getBacklogItemId() {
		return backlogItemId;
	}

	public void setBacklogItemId(ObjectId backlogItemId) {
		this.backlogItemId = backlogItemId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRiskId() {
		return riskId;
	}

	public void setRiskId(String riskId) {
		this.riskId = riskId;
	}

	public String getLaneId() {
		return laneId;
	}

	public void setLaneId(String laneId) {
		this.laneId = laneId;
	}

	public String getKanbanId() {
		return kanbanId;
	}

	public void setKanbanId(String kanbanId) {
		this.kanbanId = kanbanId;
	}

	public String getReleaseTrainId() {
		return releaseTrainId;
	}

	public void setReleaseTrainId(String releaseTrainId) {
		this.releaseTrainId = releaseTrainId;
	}

	public Integer getBacklogLevel() {
		return backlogLevel;
	}

	public void setBacklogLevel(Integer backlogLevel) {
		this.backlogLevel = backlogLevel;
	}

	public Map<String, Object> getLinkedItemById() {
		return linkedItemById;
	}

	public void setLinkedItemById(Map<String, Object> linkedItemById) {
		this.linkedItemById = linkedItemById;
	}

	public Double getWeightage() {
		return weightage;
	}

	public void setWeightage(Double weightage) {
		this.weightage = weightage;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

}
