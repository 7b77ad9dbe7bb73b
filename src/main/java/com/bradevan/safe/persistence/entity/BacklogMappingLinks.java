/*
 * Describes how the issues of one project's filter lead to their children. It holds the Jira link
 * types to follow, an optional issue-type allow map, and feature and WSJF field settings. Each
 * constructor fills a different subset of these, and only the two-list constructor builds
 * jiraIssueTypes.
 */
package com.bradevan.safe.persistence.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;

import lombok.Getter;
import lombok.Setter;

/**
 * The Jira link types that lead from a filter's issues to their children in one project.
 */
@Getter
@Setter
public class BacklogMappingLinks {

	private String projectKey;

	private String projectName;

	private List<JiraIssueLinkType> linkTypes;

	/**
	 * Issue type id to whether linked issues of that type are kept; null keeps every type.
	 */
	public Map<String, Boolean> jiraIssueTypes;

	private BacklogMapping featureMapping;

	private boolean nexus;

	private String wsjfProjectField;

	private String wsjfProjectFieldForUnplannedFeatures;

	/**
	 * Leaves every field unset, so jiraIssueTypes is null and every issue type is kept.
	 */
	public BacklogMappingLinks() {
	}

	public BacklogMappingLinks(List<JiraIssueLinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}

	/**
	 * Keeps only linked issues of the given types; none given keeps every type.
	 */
	public BacklogMappingLinks(List<JiraIssueLinkType> linkTypes, List<JiraIssueType> issueTypes) {
		this.linkTypes = linkTypes;
		// A null or empty list leaves jiraIssueTypes null, which keeps every type. For example,
		// types with ids 10001 and 10002 give {10001=true, 10002=true}.
		if (issueTypes != null && !issueTypes.isEmpty()) {
			this.jiraIssueTypes = new HashMap<>();
			for (JiraIssueType type : issueTypes) {
				// Only TRUE values are written, and a repeated id collapses to one key.
				this.jiraIssueTypes.put(type.getId(), Boolean.TRUE);
			}
		}
	}

	public BacklogMappingLinks(String projectKey, List<JiraIssueLinkType> linkTypes) {
		this.projectKey = projectKey;
		this.linkTypes = linkTypes;
	}

}
