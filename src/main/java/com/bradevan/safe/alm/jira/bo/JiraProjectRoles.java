/*
 * Holds three project role values, each as a string, with getters and setters.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

public class JiraProjectRoles implements Serializable {

	private static final long serialVersionUID = -7757912314082201984L;
	
	/**
	 * Field names start with a capital letter, while the getters and setters use users,
	 * administrators and developers.
	 */
	private String Users;
	private String Administrators;
	private String Developers;
	
	public String getUsers() {
		return Users;
	}
	public void setUsers(String users) {
		Users = users;
	}
	public String getAdministrators() {
		return Administrators;
	}
	public void setAdministrators(String administrators) {
		Administrators = administrators;
	}
	public String getDevelopers() {
		return Developers;
	}
	public void setDevelopers(String developers) {
		Developers = developers;
	}
	
	
}
