/*
 * Serializable request description with a url and requestType. body and params stay null unless
 * set, and the no-arg constructor lets a JSON mapper build it.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A Jira REST call handed to the Jira Connect plugin, sent as JSON.
 */
@Getter
@Setter
@NoArgsConstructor
public class JiraConnect implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String requestType;
	private String body;
	private String params;

	public JiraConnect(String url, String requestType) {
		this.url = url;
		this.requestType = requestType;
	}

}
