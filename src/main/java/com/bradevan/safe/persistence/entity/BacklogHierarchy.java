/*
 * Names a backlog hierarchy by title, lists its hierarchy levels in order, and keeps a set of
 * linked ALM account strings.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class BacklogHierarchy  extends BaseEntity {

	private static final long serialVersionUID = 3952957244636852895L;

	private String title;

	/**
	 * Each level is saved as a reference to its own HierarchyLevel document, not embedded. Saving
	 * this object does not save changed levels; they must be saved on their own.
	 */
	@DBRef
	private List<HierarchyLevel> hierarchyLevels;

	/**
	 * As a Set, it holds each linked account string once; adding a duplicate has no effect.
	 */
	private Set<String> linkedAlmAccounts;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<HierarchyLevel> getHierarchyLevels() {
		return hierarchyLevels;
	}

	public void setHierarchyLevels(List<HierarchyLevel> hierarchyLevels) {
		this.hierarchyLevels = hierarchyLevels;
	}

	/**
	 * @return the linkedAlmAccounts
	 */
	public Set<String> getLinkedAlmAccounts() {
		return linkedAlmAccounts;
	}

	/**
	 * @param linkedAlmAccounts the linkedAlmAccounts to set
	 */
	public void setLinkedAlmAccounts(Set<String> linkedAlmAccounts) {
		this.linkedAlmAccounts = linkedAlmAccounts;
	}

}
