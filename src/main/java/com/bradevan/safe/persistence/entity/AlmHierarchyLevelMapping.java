/*
 * Holds the item-type, link-type and field catalogues fetched for one ALM account, named by
 * almAccountId, with separate field groups for TFS and Jira. The raw HashMap fields carry untyped
 * entries, so readers must cast keys and values themselves. Only hasIssueType adds behaviour: a
 * linear search of jiraIssueTypes by id.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AlmHierarchyLevelMapping extends BaseEntity {

	private String almAccountId;

	private List<TFSItemLinkType> tfsItemLinkTypes;
	private List<TFSWorkItemType> tfsWorkItemTypes;
	/**
	 * Raw HashMap lists are unchecked, so a wrong key or value type only shows up when an entry is
	 * read and cast.
	 */
	private List<HashMap> tfsFields;
	private HashMap tfsItemTypeByProcess;

	private String jiraIssueTypesJQL;
	private List<JiraIssueType> jiraIssueTypes;
	private List<JiraIssueLinkType> linkTypes;
	private List<HashMap> jiraFields;
	/**
	 * jiraFieldsIds and jiraFields are set separately; nothing in this class keeps the two in
	 * step.
	 */
	private Set<String> jiraFieldsIds;

	/**
	 * Returns true at the first Jira issue type whose id equals the given one. A null list gives
	 * false, and a null argument never matches, since equals(null) is false. Cost grows linearly
	 * with the list size.
	 */
	public boolean hasIssueType(String id) {
		if (this.jiraIssueTypes != null) {
			for (JiraIssueType type : this.jiraIssueTypes) {
				if (type.getId().equals(id))
					return true;
			}
		}
		return false;
	}

	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	public List<TFSItemLinkType> getTfsItemLinkTypes() {
		return tfsItemLinkTypes;
	}

	public void setTfsItemLinkTypes(List<TFSItemLinkType> tfsItemLinkTypes) {
		this.tfsItemLinkTypes = tfsItemLinkTypes;
	}

	public List<TFSWorkItemType> getTfsWorkItemTypes() {
		return tfsWorkItemTypes;
	}

	public void setTfsWorkItemTypes(List<TFSWorkItemType> tfsWorkItemTypes) {
		this.tfsWorkItemTypes = tfsWorkItemTypes;
	}

	public List<HashMap> getTfsFields() {
		return tfsFields;
	}

	public void setTfsFields(List<HashMap> tfsFields) {
		this.tfsFields = tfsFields;
	}

	public String getJiraIssueTypesJQL() {
		return jiraIssueTypesJQL;
	}

	public void setJiraIssueTypesJQL(String jiraIssueTypesJQL) {
		this.jiraIssueTypesJQL = jiraIssueTypesJQL;
	}

	public List<JiraIssueType> getJiraIssueTypes() {
		return jiraIssueTypes;
	}

	public void setJiraIssueTypes(List<JiraIssueType> jiraIssueTypes) {
		this.jiraIssueTypes = jiraIssueTypes;
	}

	public List<JiraIssueLinkType> getLinkTypes() {
		return linkTypes;
	}

	public void setLinkTypes(List<JiraIssueLinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}

	public List<HashMap> getJiraFields() {
		return jiraFields;
	}

	public void setJiraFields(List<HashMap> jiraFields) {
		this.jiraFields = jiraFields;
	}

	public Set<String> getJiraFieldsIds() {
		return jiraFieldsIds;
	}

	public void setJiraFieldsIds(Set<String> jiraFieldsIds) {
		this.jiraFieldsIds = jiraFieldsIds;
	}

	public HashMap getTfsItemTypeByProcess() {
		return tfsItemTypeByProcess;
	}

	public void setTfsItemTypeByProcess(HashMap tfsItemTypeByProcess) {
		this.tfsItemTypeByProcess = tfsItemTypeByProcess;
	}

}
