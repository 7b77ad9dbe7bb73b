/*
 * Holds the paging fields of a search answer and decides, through ended, whether another page must
 * be fetched.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The paging part of a Jira search answer. Cloud (/search/jql) pages by nextPageToken and isLast,
 * server by startAt against total.
 */
@Getter
@Setter
@NoArgsConstructor
public class JiraSearchRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer startAt;
	private Integer maxResults;
	private Integer total;
	private String nextPageToken;
	private Boolean isLast;

	public JiraSearchRequest(String nextPageToken, boolean isLast) {
		this.nextPageToken = nextPageToken;
		this.isLast = isLast;
	}

	/**
	 * True when no page follows: on cloud when isLast is set or no token came back; on server when
	 * startAt (already advanced past this page) reached total.
	 */
	public boolean ended(boolean cloud, int startAt, int total) {
		if (cloud) {
			return Boolean.TRUE.equals(isLast) || nextPageToken == null;
		}
		// Server example: a startAt of 100 after a 50-issue page, with a total of 100, ends the
		// paging; with a total of 101, another page follows. The startAt argument is used here,
		// not the field.
		return startAt >= total;
	}

}
