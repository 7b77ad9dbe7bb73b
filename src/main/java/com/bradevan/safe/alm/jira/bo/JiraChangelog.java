/*
 * Holds one changelog entry: its id and the JiraItem list of field changes it made.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JiraChangelog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private List<JiraItem> items;

}
