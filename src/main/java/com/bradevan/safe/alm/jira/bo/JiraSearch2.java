/*
 * Adds a search answer's issues and warning messages to the paging fields and the ended check of
 * JiraSearchRequest.
 */
package com.bradevan.safe.alm.jira.bo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A Jira search answer with its issues.
 */
@Getter
@Setter
public class JiraSearch2 extends JiraSearchRequest {

	private static final long serialVersionUID = 1L;

	private List<JiraIssue2> issues;
	private List<String> warningMessages;

}
