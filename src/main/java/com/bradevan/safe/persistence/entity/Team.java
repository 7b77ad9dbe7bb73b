/*
 * Models a board team stored in MongoDB, with its workspaces held as DBRef links and two transient
 * flags that live only in memory. The constructors chain from the widest down to the id-only one,
 * so each adds its own fields on top of the narrower form. A team can also be rebuilt from a raw
 * BasicDBObject, and toSimpleObject flattens it back into a small map of the display fields.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.DBUtils;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A team of a board.
 */
@Getter
@Setter
public class Team extends BaseEntity {

	@PushField
	private String title;

	@PushField
	private String color;

	@PushField
	private String label;

	private Double sequence;

	private String boardId;

	private String projectId;

	private String issueTypeId;

	private String tfsId;

	private String tfsProjectId;

	private Boolean syncedFlag;

	/**
	 * Stored as DBRef links, so the referenced workspaces stay in their own collection and are not
	 * embedded here.
	 */
	@DBRef
	private List<WorkSpace> workSpaces;

	/** Set when an import finds a team of the same title; not stored. */
	@Transient
	private Boolean alreadyCreated;

	/** Mirrors archive for the board view; not stored. */
	@Transient
	private boolean deleteFromSystem;

	public Team() {
		super();
	}

	public Team(String id) {
		super(id);
	}

	public Team(String id, String title) {
		super(id);
		this.title = title;
	}

	/**
	 * Origin and duplicate ids are set through the BaseEntity setters after the two-argument
	 * constructor has set id and title.
	 */
	public Team(String id, String title, String originItemId, String duplicateOfId) {
		this(id, title);
		this.setOriginItemId(originItemId);
		this.setDuplicateOfId(duplicateOfId);
	}

	/**
	 * Adds only color on top of the four-argument form, which already set id, title and the origin
	 * and duplicate ids.
	 */
	public Team(String id, String title, String color, String originItemId, String duplicateOfId) {
		this(id, title, originItemId, duplicateOfId);
		this.color = color;
	}

	/**
	 * Widest constructor: it runs the whole chain down to super(id), then sets label last.
	 */
	public Team(String id, String title, String color, String label, String originItemId, String duplicateOfId) {
		this(id, title, color, originItemId, duplicateOfId);
		this.label = label;
	}

	/**
	 * Reads a stored (or embedded) team document.
	 */
	public Team(BasicDBObject object) {
		// The id is read before the null check, so a null object is still handed to DBUtils. Only
		// title, color, label and tenant are read from the document; every other field keeps its
		// Java default.
		this.id = DBUtils.getIdFromDBObject(object);
		if (object == null) {
			return;
		}
		this.title = object.getString("title");
		this.color = object.getString("color");
		this.label = object.getString("label");
		this.tenant = object.getString("tenant");
	}

	/**
	 * Always returns exactly the keys id, title, color and label. A field that is null is kept as
	 * a null value in the map, because HashMap allows null values.
	 */
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		rowData.put("id", this.id);
		rowData.put("title", this.title);
		rowData.put("color", this.color);
		rowData.put("label", this.label);
		return rowData;
	}
}
