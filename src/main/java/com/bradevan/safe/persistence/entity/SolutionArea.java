/*
 * Solution area built on BaseItem that adds colors, linked collections kept as plain strings, a
 * referenced owning workspace and access roles held only in memory.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class SolutionArea extends BaseItem {

	private String color;

	private String textColor;

	private List<String> linkedCollections;

	/**
	 * Transient, so never written to the database; after a load it stays null until code sets it.
	 */
	@Transient
	private List<WorkSpaceAccessRole> accessRoles;

	/**
	 * Stored as a reference and resolved eagerly when the area is read, unlike linkedCollections,
	 * whose strings are not resolved.
	 */
	@DBRef
	private WorkSpace ownerCollection;

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public List<String> getLinkedCollections() {
		return linkedCollections;
	}

	public void setLinkedCollections(List<String> linkedCollections) {
		this.linkedCollections = linkedCollections;
	}

	public WorkSpace getOwnerCollection() {
		return ownerCollection;
	}

	public void setOwnerCollection(WorkSpace ownerCollection) {
		this.ownerCollection = ownerCollection;
	}

	public List<WorkSpaceAccessRole> getAccessRoles() {
		return accessRoles;
	}

	public void setAccessRoles(List<WorkSpaceAccessRole> accessRoles) {
		this.accessRoles = accessRoles;
	}

}
