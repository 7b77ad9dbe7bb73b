/*
 * Holds the Jira-side identity and field data of an item as a plain bean: project, issue type,
 * issue id, key and URL, a filter id, link types, raw field values by key, and linked item ids.
 * Every field except the text-by-key map carries @PushField. The accessors store and return the
 * given references without copying. No field has a default, so each one is null until it is set.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.annotations.PushField;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Transient;

public class JiraAttributes {
	@PushField
	private String filterId;
	@PushField
	private List<JiraIssueLinkType> linkTypes;
	@PushField
    private String jiraId;
	@PushField
    private String jiraKey;
	@PushField
    private String url;
	@PushField
    private String jiraProjectId;
	@PushField
    private String jiraProjectKey;
	@PushField
    private String jiraIssueTypeId;
	/**
	 * Values are typed Object, so callers must check or cast each entry themselves. Unlike the
	 * text map below, this map is persisted.
	 */
	@PushField
	private Map<String, Object> jiraFieldByKey;
	
	@Transient
	private Map<String, String> jiraFieldTextByKey;
	
	@PushField
	private Set<String> jiraLinkedItems;
	
	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public List<JiraIssueLinkType> getLinkTypes() {
		return linkTypes;
	}

	public void setLinkTypes(List<JiraIssueLinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}

	public String getJiraId() {
		return jiraId;
	}

	public void setJiraId(String jiraId) {
		this.jiraId = jiraId;
	}
	
	public String getJiraKey() {
		return jiraKey;
	}

	public void setJiraKey(String jiraKey) {
		this.jiraKey = jiraKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getJiraProjectId() {
		return jiraProjectId;
	}

	public void setJiraProjectId(String jiraProjectId) {
		this.jiraProjectId = jiraProjectId;
	}

	public String getJiraProjectKey() {
		return jiraProjectKey;
	}

	public void setJiraProjectKey(String jiraProjectKey) {
		this.jiraProjectKey = jiraProjectKey;
	}

	public String getJiraIssueTypeId() {
		return jiraIssueTypeId;
	}

	public void setJiraIssueTypeId(String jiraIssueTypeId) {
		this.jiraIssueTypeId = jiraIssueTypeId;
	}

	
	public Map<String, Object> getJiraFieldByKey() {
		return jiraFieldByKey;
	}

	public void setJiraFieldByKey(Map<String, Object> jiraFieldByKey) {
		this.jiraFieldByKey = jiraFieldByKey;
	}

	public Set<String> getJiraLinkedItems() {
		return jiraLinkedItems;
	}

	public void setJiraLinkedItems(Set<String> jiraLinkedItems) {
		this.jiraLinkedItems = jiraLinkedItems;
	}
	public Map<String, String> getJiraFieldTextByKey() {
		return jiraFieldTextByKey;
	}

	public void setJiraFieldTextByKey(Map<String, String> jiraFieldTextByKey) {
		this.jiraFieldTextByKey = jiraFieldTextByKey;
	}
}
