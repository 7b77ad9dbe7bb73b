/*
 * Groups issue types for one project key and session board id. Equality and hashing use only those
 * two strings, so the issueType list and inherited BaseALMEntity fields do not affect them.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;

import java.util.List;

public class JiraProjectStatuses extends BaseALMEntity {

	
	private String projectKey;
	/**
	 * Issue type entries for the project; they are left out of equals and hashCode.
	 */
	private List<JiraIssueType> issueType;
	private String sessionBoardId;
	
	public List<JiraIssueType> getIssueType() {
		return issueType;
	}

	public void setIssueType(List<JiraIssueType> issueType) {
		this.issueType = issueType;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	/**
	 * Shows only non-null parts. sessionBoardId and issueType are written with no comma between
	 * them.
	 */
	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("JiraProjectStatuses [");
		if (projectKey != null) {
			builder.append("projectKey=");
			builder.append(projectKey);
			builder.append(", ");
		}
		if (sessionBoardId != null) {
			builder.append("sessionBoardId=");
			builder.append(sessionBoardId);
		}
		if (issueType != null) {
			builder.append("issueType=");
			builder.append(issueType);
		}
		

		builder.append("]");
		return builder.toString();
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	@Override
	public int hashCode() {
		// Both keys feed the hash, a null counting as 0, which matches equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((projectKey == null) ? 0 : projectKey.hashCode());
		result = prime * result + ((sessionBoardId == null) ? 0 : sessionBoardId.hashCode());
		return result;
	}

	/**
	 * Equal when projectKey and sessionBoardId each match, two nulls counting as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof JiraProjectStatuses))
			return false;
		JiraProjectStatuses other = (JiraProjectStatuses) obj;
		if (projectKey == null) {
			if (other.projectKey != null)
				return false;
		} else if (!projectKey.equals(other.projectKey))
			return false;
		if (sessionBoardId == null) {
			if (other.sessionBoardId != null)
				return false;
		} else if (!sessionBoardId.equals(other.sessionBoardId))
			return false;
		return true;
	}

	
}
