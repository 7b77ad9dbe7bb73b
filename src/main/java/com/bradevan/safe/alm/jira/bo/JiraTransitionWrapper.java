/*
 * Holds the transitions available from an issue's current status, plus the expand text Jira sends
 * back.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * /rest/api/2/issue/{key}/transitions.
 */
@Getter
@Setter
public class JiraTransitionWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private String expand;
	private List<JiraTransition> transitions;

}
