/*
 * Mirror of a backlog item as built by MirrorEntityFactory: plain fields, status, free-form field
 * maps and many groups of links to BaseItemLinkMirror records. Getters return the stored
 * collections themselves, not copies, so changes a caller makes through a getter show up in this
 * object.
 */
package com.bradevan.safe.change.stream.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BacklogItemMirror extends BaseEntityMirror {

	private String title;

	private String type;

	/**
	 * Protected, unlike the other fields, so subclasses can reach status without the accessor.
	 */
	protected StatusMirror status;

	/**
	 * Both maps are keyed by field name with untyped values. For backlog items,
	 * MirrorEntityFactory strips entries with null values from almFields, but not from fields.
	 */
	private Map<String, Object> fields;

	private Map<String, Object> almFields;

	private String almType;

	private String almKey;
	
	/**
	 * A set, so an id given more than once is stored only once.
	 */
	private Set<String> filterIds;

	/**
	 * Each key maps to at most one link. The parent and child maps below keep a list of links per
	 * key instead.
	 */
	private Map<String, BaseItemLinkMirror> artRelationMap = new HashMap<>();

	private Map<String, List<BaseItemLinkMirror>> parentRelationMap = new HashMap<>();

	private Map<String, List<BaseItemLinkMirror>> childRelationMap = new HashMap<>();

	/**
	 * All relation lists and maps start empty rather than null, so code that builds a new mirror
	 * can add to them directly. A setter or deserialization can still replace them with null.
	 */
	private List<BaseItemLinkMirror> boardRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> batchRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> objectiveRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> keyResultRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> teamContainerRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> solutionRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> relations = new ArrayList<>();

	private List<BaseItemLinkMirror> milestoneRelations = new ArrayList<>();

	private List<BaseItemLinkMirror> sectionRelations = new ArrayList<>();

	/**
	 * A Double rather than a double, so a missing value stays null instead of becoming 0.
	 */
	private Double storyPoints;

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public StatusMirror getStatus() {
		return status;
	}

	public void setStatus(StatusMirror status) {
		this.status = status;
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Map<String, Object> getAlmFields() {
		return almFields;
	}

	public void setAlmFields(Map<String, Object> almFields) {
		this.almFields = almFields;
	}

	public String getAlmType() {
		return almType;
	}

	public void setAlmType(String almType) {
		this.almType = almType;
	}

	public String getAlmKey() {
		return almKey;
	}

	public void setAlmKey(String almKey) {
		this.almKey = almKey;
	}

	public Set<String> getFilterIds() {
		return filterIds;
	}

	public void setFilterIds(Set<String> filterIds) {
		this.filterIds = filterIds;
	}

	public Map<String, BaseItemLinkMirror> getArtRelationMap() {
		return artRelationMap;
	}

	public void setArtRelationMap(Map<String, BaseItemLinkMirror> artRelationMap) {
		this.artRelationMap = artRelationMap;
	}

	public Map<String, List<BaseItemLinkMirror>> getParentRelationMap() {
		return parentRelationMap;
	}

	public void setParentRelationMap(Map<String, List<BaseItemLinkMirror>> parentRelationMap) {
		this.parentRelationMap = parentRelationMap;
	}

	public Map<String, List<BaseItemLinkMirror>> getChildRelationMap() {
		return childRelationMap;
	}

	public void setChildRelationMap(Map<String, List<BaseItemLinkMirror>> childRelationMap) {
		this.childRelationMap = childRelationMap;
	}

	public List<BaseItemLinkMirror> getBoardRelations() {
		return boardRelations;
	}

	public void setBoardRelations(List<BaseItemLinkMirror> boardRelations) {
		this.boardRelations = boardRelations;
	}

	public List<BaseItemLinkMirror> getBatchRelations() {
		return batchRelations;
	}

	public void setBatchRelations(List<BaseItemLinkMirror> batchRelations) {
		this.batchRelations = batchRelations;
	}

	public List<BaseItemLinkMirror> getObjectiveRelations() {
		return objectiveRelations;
	}

	public void setObjectiveRelations(List<BaseItemLinkMirror> objectiveRelations) {
		this.objectiveRelations = objectiveRelations;
	}

	public List<BaseItemLinkMirror> getKeyResultRelations() {
		return keyResultRelations;
	}

	public void setKeyResultRelations(List<BaseItemLinkMirror> keyResultRelations) {
		this.keyResultRelations = keyResultRelations;
	}

	public List<BaseItemLinkMirror> getTeamContainerRelations() {
		return teamContainerRelations;
	}

	public void setTeamContainerRelations(List<BaseItemLinkMirror> teamContainerRelations) {
		this.teamContainerRelations = teamContainerRelations;
	}

	public List<BaseItemLinkMirror> getSolutionRelations() {
		return solutionRelations;
	}

	public void setSolutionRelations(List<BaseItemLinkMirror> solutionRelations) {
		this.solutionRelations = solutionRelations;
	}

	public List<BaseItemLinkMirror> getRelations() {
		return relations;
	}

	public void setRelations(List<BaseItemLinkMirror> relations) {
		this.relations = relations;
	}

	public Double getStoryPoints() {
		return storyPoints;
	}

	public void setStoryPoints(Double storyPoints) {
		this.storyPoints = storyPoints;
	}

	public List<BaseItemLinkMirror> getMilestoneRelations() {
		return milestoneRelations;
	}

	public void setMilestoneRelations(List<BaseItemLinkMirror> milestoneRelations) {
		this.milestoneRelations = milestoneRelations;
	}

	public List<BaseItemLinkMirror> getSectionRelations() {
		return sectionRelations;
	}

	public void setSectionRelations(List<BaseItemLinkMirror> sectionRelations) {
		this.sectionRelations = sectionRelations;
	}
}
