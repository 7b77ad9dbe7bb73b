/*
 * Carries watcher data for an item: a self reference string, whether the current user is watching,
 * the list of watching users and their count, held as plain getters and setters with no check that
 * watchCount matches the list size.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

public class JiraWatcher  implements Serializable{

	private static final long serialVersionUID = -1950757619194332878L;
	private String self;
	private Boolean isWatching;
	private List<JiraUser> watchers;
	private Integer watchCount;

	
	public String getSelf() {
		return self;
	}
	public void setSelf(String self) {
		this.self = self;
	}
	public Boolean getIsWatching() {
		return isWatching;
	}
	public void setIsWatching(Boolean isWatching) {
		this.isWatching = isWatching;
	}
	public List<JiraUser> getWatchers() {
		return watchers;
	}
	public void setWatchers(List<JiraUser> watchers) {
		this.watchers = watchers;
	}
	public Integer getWatchCount() {
		return watchCount;
	}
	public void setWatchCount(Integer watchCount) {
		this.watchCount = watchCount;
	}
}
