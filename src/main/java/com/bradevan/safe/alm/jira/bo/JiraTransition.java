/*
 * Holds a transition's id and name; to is a full JiraStatus, so its category can be reached as
 * well.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A workflow transition of an issue; "to" is the status it leads to.
 */
@Getter
@Setter
public class JiraTransition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private JiraStatus to;

}
