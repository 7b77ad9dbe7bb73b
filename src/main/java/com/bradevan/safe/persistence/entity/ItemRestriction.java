/*
 * Pairs a project with the issue types restricted within it. It is a plain holder that does not
 * extend BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

public class ItemRestriction {
	private String restrictedProject;
	private List<String> restrictedIssueTypes;
	
	public ItemRestriction() {
		super();
	}
	/**
	 * Keeps the given list reference as it is, so later changes to that list show through
	 * getRestrictedIssueTypes.
	 */
	public ItemRestriction(String restrictedProject, List<String> restrictedIssueTypes) {
		super();
		this.restrictedProject = restrictedProject;
		this.restrictedIssueTypes = restrictedIssueTypes;
	}
	public String getRestrictedProject() {
		return restrictedProject;
	}
	public void setRestrictedProject(String restrictedProject) {
		this.restrictedProject = restrictedProject;
	}
	public List<String> getRestrictedIssueTypes() {
		return restrictedIssueTypes;
	}
	public void setRestrictedIssueTypes(List<String> restrictedIssueTypes) {
		this.restrictedIssueTypes = restrictedIssueTypes;
	}
}
