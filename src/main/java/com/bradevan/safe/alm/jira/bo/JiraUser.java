/*
 * Holds a Jira user; Jira server sends key and name and Jira cloud sends accountId, so any of
 * these may be null.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JiraUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String self;
	private String key;
	private String accountId;
	private String name;
	private String emailAddress;
	private String displayName;
	private Boolean active;

}
