/*
 * Wraps a JiraUsersSearch result under the property users.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

public class JiraUserGroupSearch implements Serializable {
	
	private static final long serialVersionUID = -5665602692563659316L;
	
	private JiraUsersSearch users;

	public JiraUsersSearch getUsers() {
		return users;
	}

	public void setUsers(JiraUsersSearch users) {
		this.users = users;
	}

}
