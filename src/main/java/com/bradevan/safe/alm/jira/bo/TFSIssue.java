/*
 * Holds one end of a work item link. The all-args constructor takes tfsId, title, status, url and
 * apiURL in field order, so reordering the fields changes its signature.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One end of an Azure DevOps work item link: id, title, state, web URL and API URL.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TFSIssue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tfsId;
	private String title;
	private String status;
	private String url;
	private String apiURL;

}
