/*
 * Holds a Jira field definition, its schema and the owning account id; jiraId is inherited from
 * BaseALMEntity.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A Jira field as /rest/api/2/field sends it, stored per ALM account.
 */
@Getter
@Setter
@NoArgsConstructor
public class JiraField extends BaseALMEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The system fields the program reads by name. */
	public enum FIXED {
		/**
		 * Constants are spelled exactly as the Jira field ids, so name() gives the key as Jira
		 * writes it. Renaming a constant breaks that match.
		 */
		summary, status, issuetype, project, assignee, reporter, created, updated, description, fixVersions, issuelinks, parent
	}

	private String key;
	private String name;
	private Boolean custom;
	private String[] clauseNames;
	private Schema schema;
	private String almAccountId;

	public JiraField(String jiraId, String key, String name) {
		this.jiraId = jiraId;
		this.key = key;
		this.name = name;
	}

	@Getter
	@Setter
	public static class Schema implements Serializable {

		private static final long serialVersionUID = 1L;

		private String type;
		private String items;
		private String system;
		private String custom;
		/**
		 * Set only for custom fields; system fields fill system instead, leaving this null.
		 */
		private Long customId;

	}

}
