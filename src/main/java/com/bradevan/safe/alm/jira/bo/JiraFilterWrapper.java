/*
 * Holds one page of filters; isLast is a Boolean that stays null when the JSON leaves it out.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a paged Jira list (startAt, maxResults, total, isLast, values).
 */
@Getter
@Setter
public class JiraFilterWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer maxResults;
	private Integer startAt;
	private Integer total;
	private Boolean isLast;
	private List<JiraFilter> values;

}
