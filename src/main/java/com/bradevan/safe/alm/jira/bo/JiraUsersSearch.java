/*
 * Holds found users; total and header are read from the JSON, not counted or built from users.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The "users" part of /rest/api/2/groupuserpicker.
 */
@Getter
@Setter
public class JiraUsersSearch implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<JiraUser> users;
	private Integer total;
	private String header;

}
