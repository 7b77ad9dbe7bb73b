/*
 * Holds a Jira filter together with the program's settings for syncing it: issue type, child
 * types, link mappings, who fetched it and when it last synced. query and lastUpdate supply the
 * JQL pieces a search needs. Equality and hashing use the id alone, so a set or map keeps one
 * filter per id.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.User;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved Jira filter (or a JQL the program builds) that feeds a board; two filters are equal when
 * their ids are.
 */
@Getter
@Setter
@NoArgsConstructor
public class JiraFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String jql;
	private Boolean custom;
	private boolean enabler;
	private Boolean isNexus;
	private boolean individualSync;
	private IssueType issueType;
	private Map<String, Boolean> childIssueTypes;
	private List<BacklogMappingLinks> featureLinkMappings;
	private List<?> issueKeys;
	private User filterFetchedBy;
	private Date lastSyncDate;
	private Date createdOn;
	private String createdBy;
	private Date updatedOn;
	private String updatedBy;

	public JiraFilter(String id) {
		this.id = id;
	}

	public JiraFilter(String id, String jql, boolean custom) {
		this.id = id;
		this.jql = jql;
		this.custom = custom;
	}

	/** The JQL this filter runs. */
	public String query() {
		return jql;
	}

	/**
	 * A JQL clause for the issues updated since the last sync, or "" when the filter never synced.
	 */
	public String lastUpdate() {
		if (lastSyncDate == null) {
			return "";
		}
		// Elapsed whole minutes, rounded down, plus one, so the window reaches back past the sync
		// time. For example, a sync 90 seconds ago gives 1 + 1 = 2 and the clause updated >=
		// "-2m".
		long minutes = (System.currentTimeMillis() - lastSyncDate.getTime()) / 60000L + 1;
		return "updated >= \"-" + minutes + "m\"";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof JiraFilter)) {
			return false;
		}
		// Two filters with null ids are equal, and hashCode agrees by giving 0 for both.
		return Objects.equals(id, ((JiraFilter) obj).id);
	}

}
