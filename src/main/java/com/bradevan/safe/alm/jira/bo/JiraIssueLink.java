/*
 * Holds one issue link; Jira fills only one of inwardIssue and outwardIssue, the other end being
 * the issue the link sits on.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An entry of an issue's "issuelinks" field.
 */
@Getter
@Setter
public class JiraIssueLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String self;
	private JiraIssueLinkType type;
	private JiraIssue inwardIssue;
	private JiraIssue outwardIssue;

}
