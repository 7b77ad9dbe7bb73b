/*
 * Pairs a Jira account with a flag for whether that account is a project admin.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

public class JiraProjectUser implements Serializable {

	private static final long serialVersionUID = 1974470021217455267L;

	/**
	 * The field is named User with a capital letter; its accessors are getUser and setUser.
	 */
	private JiraAccount User;
	private boolean isAdmin;

	public JiraProjectUser() {

	}

	public JiraProjectUser(JiraAccount user, boolean isAdmin) {
		super();
		User = user;
		this.isAdmin = isAdmin;
	}

	public JiraAccount getUser() {
		return User;
	}

	public void setUser(JiraAccount user) {
		User = user;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

}
