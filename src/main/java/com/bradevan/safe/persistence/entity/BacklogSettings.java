/*
 * Holds backlog view and filter preferences: the visible item columns, a default filter, project,
 * item type and status, item restrictions and default Jira fields. Each value is kept as given and
 * read back through plain accessors.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

public class BacklogSettings {

	private String hierarchyLevelId="";
	private List<String>  backLogItemsColumns=null;
	private String defaultFilterId=null;
	private String defaultProject=null;
	private String defaultItemType=null;
	private String defaultStatus=null;
	private boolean restrictionApplied;
	private List<ItemRestriction> itemRestrictions=null;	
	private List<String>  defaultJiraFields;
	
	/**
	 * Sets restrictionApplied to false and defaultJiraFields to null, which are the values Java
	 * already gives these fields. A new instance therefore has every list null, and
	 * hierarchyLevelId is its only non-null field.
	 */
	public BacklogSettings() {
		super();
		restrictionApplied=false;
		defaultJiraFields=null;
	}

	public String getHierarchyLevelId() {
		return hierarchyLevelId;
	}

	public void setHierarchyLevelId(String hierarchyLevelId) {
		this.hierarchyLevelId = hierarchyLevelId;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that changes the list changes these
	 * settings.
	 */
	public List<String> getBackLogItemsColumns() {
		return backLogItemsColumns;
	}

	public void setBackLogItemsColumns(List<String> backLogItemsColumns) {
		this.backLogItemsColumns = backLogItemsColumns;
	}

	public String getDefaultFilterId() {
		return defaultFilterId;
	}

	public void setDefaultFilterId(String defaultFilterId) {
		this.defaultFilterId = defaultFilterId;
	}

	public String getDefaultProject() {
		return defaultProject;
	}

	public void setDefaultProject(String defaultProject) {
		this.defaultProject = defaultProject;
	}

	public String getDefaultItemType() {
		return defaultItemType;
	}

	public void setDefaultItemType(String defaultItemType) {
		this.defaultItemType = defaultItemType;
	}

	public String getDefaultStatus() {
		return defaultStatus;
	}

	public void setDefaultStatus(String defaultStatus) {
		this.defaultStatus = defaultStatus;
	}

	public boolean isRestrictionApplied() {
		return restrictionApplied;
	}

	public void setRestrictionApplied(boolean restrictionApplied) {
		this.restrictionApplied = restrictionApplied;
	}

	public List<ItemRestriction> getItemRestrictions() {
		return itemRestrictions;
	}

	public void setItemRestrictions(List<ItemRestriction> itemRestrictions) {
		this.itemRestrictions = itemRestrictions;
	}

	public List<String> getDefaultJiraFields() {
		return defaultJiraFields;
	}

	public void setDefaultJiraFields(List<String> defaultJiraFields) {
		this.defaultJiraFields = defaultJiraFields;
	}	

	
}
