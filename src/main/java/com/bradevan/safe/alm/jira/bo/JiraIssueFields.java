/*
 * Holds the issue fields that are read into typed objects; other entries of the issue's fields
 * JSON are not mapped here, and lists stay null when absent.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The typed part of an issue's "fields".
 */
@Getter
@Setter
public class JiraIssueFields implements Serializable {

	private static final long serialVersionUID = 1L;

	private String summary;
	private JiraStatus status;
	private JiraIssueType issuetype;
	private JiraProject project;
	private List<JiraIssueLink> issuelinks;
	private List<JiraVersion> versions;

}
