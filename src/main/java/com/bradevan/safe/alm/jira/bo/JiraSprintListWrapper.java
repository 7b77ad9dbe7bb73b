package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of /rest/agile/1.0/board/{id}/sprint.
 */
@Getter
@Setter
public class JiraSprintListWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer maxResults;
	private Integer startAt;
	private Boolean isLast;
	private List<JiraSprint> values;

}
