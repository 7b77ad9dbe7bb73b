/*
 * A plain BaseEntity bean that stores a name, user, release train and hierarchy ids, and a list of
 * GroupConfigEntry items, with one getter and setter per field.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

public class GroupConfig extends BaseEntity {

	private String name;
	private String userId;
	private String releaseTrainId;
	private String heirarchyId;
	/**
	 * Stays null until setEntries is called, and the getter returns the stored list itself, not a
	 * copy.
	 */
	private List<GroupConfigEntry> entries;
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getReleaseTrainId() {
		return releaseTrainId;
	}
	public void setReleaseTrainId(String releaseTrainId) {
		this.releaseTrainId = releaseTrainId;
	}
	public List<GroupConfigEntry> getEntries() {
		return entries;
	}
	public void setEntries(List<GroupConfigEntry> entries) {
		this.entries = entries;
	}
	public String getHeirarchyId() {
		return heirarchyId;
	}
	public void setHeirarchyId(String heirarchyId) {
		this.heirarchyId = heirarchyId;
	}
	
}
