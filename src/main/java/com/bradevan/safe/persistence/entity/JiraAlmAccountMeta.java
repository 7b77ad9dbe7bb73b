/*
 * Stores the metadata fetched for one Jira ALM account: its name, issue link types, fields and
 * issue types as strings. It also holds a message and a type that is not persisted.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;

public class JiraAlmAccountMeta extends BaseEntity implements Serializable {
	
	/**
	 * Java serialization id. Changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -1961913773379848509L;
	private String almAccountId;
	private String name;
	private String issueLinkTypes;
	private String jiraFields;
	private String issueTypes;
	@Transient
	private String type;
	private String message;
	
	public JiraAlmAccountMeta() {}
	public JiraAlmAccountMeta(String almAccountId) {
		super();
		this.almAccountId = almAccountId;
	}
	/**
	 * Assigns only almAccountId and issueLinkTypes from its arguments. Every other field stays
	 * null.
	 */
	public JiraAlmAccountMeta(String almAccountId, String jiraProjectId, String jiraProjectKey, String issueLinkTypes) {
		super();
		this.almAccountId = almAccountId;
		this.issueLinkTypes = issueLinkTypes;
	}
	public String getAlmAccountId() {
		return almAccountId;
	}
	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}
	public String getIssueLinkTypes() {
		return issueLinkTypes;
	}
	public void setIssueLinkTypes(String issueLinkTypes) {
		this.issueLinkTypes = issueLinkTypes;
	}
	public String getJiraFields() {
		return jiraFields;
	}
	public void setJiraFields(String jiraFields) {
		this.jiraFields = jiraFields;
	}
	public String getIssueTypes() {
		return issueTypes;
	}
	public void setIssueTypes(String issueTypes) {
		this.issueTypes = issueTypes;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
