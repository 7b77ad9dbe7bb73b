/*
 * Stores one node of a folder tree. parentFolder points up by id, while canvasBoard and
 * canvasFolder list the contents below by DBRef. The folder also holds an access type,
 * collaborators and workspaces.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A folder of canvas boards and sub-folders.
 */
@Getter
@Setter
public class CanvasFolder extends BaseEntity {

	/**
	 * Stored by constant name, so renaming a constant breaks stored values.
	 */
	public enum AccessType {
		PrivateAccess, Restricted
	}

	private String title;

	/**
	 * Id of the folder holding this one.
	 */
	private String parentFolder;

	private AccessType accessType;

	@DBRef
	private List<CanvasBoard> canvasBoard;

	@DBRef
	private List<CanvasFolder> canvasFolder;

	private List<Collaborator> collaborators;

	@DBRef
	private List<WorkSpace> workSpaces;

}
