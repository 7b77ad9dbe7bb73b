package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Bundles what is read from one Jira site: the login account, projects, users, issues in two
 * shapes, versions and sprints. Serializable, so every element type must be serializable too.
 */
public class JiraData implements Serializable {

	/**
	 * uid
	 */
	private static final long serialVersionUID = -2301845629481851919L;
	private String								companyUrl;
	private JiraAccount							loginUser;
	private List<JiraProject>					projects;
	private Map<String, JiraProjectUser>		users;
	private JiraProject							jiraProject;
	/**
	 * Two separate issue lists of different types, filled and read independently.
	 */
	private List<JiraIssue>						issues;
	private List<JiraIssue2>					issues2;
	private List<JiraUser>						jUsers;
	private List<JiraVersion>					jReleases;
	private List<JiraSprint>					jSprints;

	/**
	 * @return the companyUrl
	 */
	public String getCompanyUrl() {
		return companyUrl;
	}

	/**
	 * @param companyurl
	 *            the companyurl to set
	 */
	public void setCompanyUrl(final String companyurl) {
		this.companyUrl = companyurl;
	}

	/**
	 * @return the loginUser
	 */
	public JiraAccount getLoginUser() {
		return loginUser;
	}

	/**
	 * @param loginUser
	 *            the loginUser to set
	 */
	public void setLoginUser(final JiraAccount loginUser) {
		this.loginUser = loginUser;
	}

	/**
	 * @return the projects
	 */
	public List<JiraProject> getProjects() {
		// Setters store and getters return the same collection reference, so changes a caller
		// makes show up in this object.
		return projects;
	}

	/**
	 * @param projects
	 *            the projects to set
	 */
	public void setProjects(final List<JiraProject> projects) {
		this.projects = projects;
	}

	/**
	 * @return the issues
	 */
	public List<JiraIssue> getIssues() {
		return issues;
	}

	/**
	 * @param issues
	 *            the issues to set
	 */
	public void setIssues(final List<JiraIssue> issues) {
		this.issues = issues;
	}

	/**
	 * @return the jiraProject
	 */
	public JiraProject getJiraProject() {
		return jiraProject;
	}

	/**
	 * @param jiraProject
	 *            the jiraProject to set
	 */
	public void setJiraProject(final JiraProject jiraProject) {
		this.jiraProject = jiraProject;
	}

	/**
	 * @return the users
	 */
	public Map<String, JiraProjectUser> getUsers() {
		return users;
	}

	/**
	 * @param users
	 *            the users to set
	 */
	public void setUsers(final Map<String, JiraProjectUser> users) {
		this.users = users;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints only companyUrl, loginUser and jiraProject, and skips null ones. Lists and maps
		// are left out, so the output does not grow with issue count.
		final StringBuilder builder = new StringBuilder();
		builder.append("JiraData [");
		if (companyUrl != null) {
			builder.append("companyUrl=");
			builder.append(companyUrl);
			builder.append(", ");
		}
		if (loginUser != null) {
			builder.append("loginUser=");
			builder.append(loginUser);
			builder.append(", ");
		}
		if (jiraProject != null) {
			builder.append("jiraProject=");
			// No separator follows jiraProject. With only companyUrl set, the output is "JiraData
			// [companyUrl=x, ]".
			builder.append(jiraProject);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * @return the jUsers
	 */
	public List<JiraUser> getjUsers() {
		return jUsers;
	}

	/**
	 * @param jUsers
	 *            the jUsers to set
	 */
	public void setjUsers(final List<JiraUser> jUsers) {
		this.jUsers = jUsers;
	}

	/**
	 * @return the jReleases
	 */
	public List<JiraVersion> getjReleases() {
		return jReleases;
	}

	/**
	 * @param jReleases
	 *            the jReleases to set
	 */
	public void setjReleases(final List<JiraVersion> jReleases) {
		this.jReleases = jReleases;
	}

	/**
	 * @return the issues2
	 */
	public List<JiraIssue2> getIssues2() {
		return issues2;
	}

	/**
	 * @param issues2
	 *            the issues2 to set
	 */
	public void setIssues2(final List<JiraIssue2> issues2) {
		this.issues2 = issues2;
	}

	/**
	 * @return the jSprints
	 */
	public List<JiraSprint> getjSprints() {
		return jSprints;
	}

	/**
	 * @param jSprints
	 *            the jSprints to set
	 */
	public void setjSprints(final List<JiraSprint> jSprints) {
		this.jSprints = jSprints;
	}
}
