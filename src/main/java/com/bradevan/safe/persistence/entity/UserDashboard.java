/*
 * Links a user to a dashboard with an access value, storing the user and the dashboard as
 * references to their own documents.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class UserDashboard extends BaseEntity{

	private static final long serialVersionUID = 1L;

	@DBRef
	private User owner;
	
	@DBRef
	private Dashboard dashboard;	
	/**
	 * Stored as free text with no check, so any string, or null, is kept as given.
	 */
	private String access;
	
	public UserDashboard() {}
	public UserDashboard(User owner, Dashboard dashboard, String access) {
		this.owner = owner;
		this.dashboard = dashboard;
		this.access = access;
	}
	public User getOwner() {
		return owner;
	}
	public void setOwner(User owner) {
		this.owner = owner;
	}
	
	public Dashboard getDashboard() {
		return dashboard;
	}
	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}
	public String getAccess() {
		return access;
	}
	public void setAccess(String access) {
		this.access = access;
	}
	
}
