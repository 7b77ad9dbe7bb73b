/*
 * Holds a group and its members.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A group as /rest/api/2/group?expand=users sends it.
 */
@Getter
@Setter
public class JiraUserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String self;
	private Users users;

	@Getter
	@Setter
	public static class Users implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * size and items are both read from the JSON, so size is not derived from items.size().
		 */
		private Integer size;
		private List<JiraUser> items;

	}

}
