/*
 * Portfolio entity with a key, texts, colours, a background pattern, owner ids, owning and linked
 * collections, linked custom views, a free field map and a referenced status.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A portfolio grouping strategic themes (custom views) and collections.
 */
@Getter
@Setter
public class StrategicThemesPortfolio extends BaseEntity {

	private String key;

	private String summary;

	private String description;

	private String title;

	private String color;

	private String textColor;

	private String backgroundPattern;

	private List<String> owners;

	/** Loaded from workSpaceAccessRole; not stored. */
	@Transient
	private List<WorkSpaceAccessRole> accessRoles;

	private String ownerCollection;

	private List<String> linkedCollections;

	private List<String> linkedCustomViews;

	private Map<String, Object> fields;

	@DBRef
	private Status status;

	/**
	 * Not stored, like accessRoles.
	 */
	@Transient
	private Boolean canEdit;

	public StrategicThemesPortfolio() {
		super();
	}

	/**
	 * Sets every stored field except textColor and backgroundPattern, which stay null; accessRoles
	 * is kept on the object only, since that field is transient, and canEdit is left null.
	 */
	public StrategicThemesPortfolio(String id, String key, String summary, String description, String title, String color,
			List<String> owners, List<WorkSpaceAccessRole> accessRoles, String ownerCollection, List<String> linkedCollections,
			List<String> linkedCustomViews, Map<String, Object> fields, Status status) {
		super(id);
		this.key = key;
		this.summary = summary;
		this.description = description;
		this.title = title;
		this.color = color;
		this.owners = owners;
		this.accessRoles = accessRoles;
		this.ownerCollection = ownerCollection;
		this.linkedCollections = linkedCollections;
		this.linkedCustomViews = linkedCustomViews;
		this.fields = fields;
		this.status = status;
	}
}
