/*
 * Pairs a JiraIssue with a session board id string as one entity built on BaseEntity, with plain
 * getters and setters and no check linking the two values.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.BaseEntity;

import java.io.Serializable;

public class WebhookItem extends BaseEntity implements Serializable {
	private static final long serialVersionUID = -124368430100392717L;
	private JiraIssue jiraIssue;
	private String sessionBoardId;

	public JiraIssue getJiraIssue() {
		return jiraIssue;
	}

	public void setJiraIssue(JiraIssue jiraIssue) {
		this.jiraIssue = jiraIssue;
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

}
