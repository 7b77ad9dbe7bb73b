/*
 * Holds an issue type and the statuses listed for it; subtask is typed as a String rather than a
 * Boolean.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JiraIssueType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String self;
	private String name;
	private String description;
	private String iconUrl;
	private String subtask;
	private List<JiraStatus> statuses;

}
