/*
 * Plain holder with no logic; addonInstalled is a Boolean and can be null.
 */
package com.bradevan.safe.vos;

import lombok.Getter;
import lombok.Setter;

/** A Jira Connect host (or one of its users): host URL, ids and whether the add-on is installed. */
@Getter
@Setter
public class JiraConnectVO {
	private String id;
	private String jiraHostUrl;
	private String jiraKey;
	private String jiraUserName;
	private Boolean addonInstalled;
}
