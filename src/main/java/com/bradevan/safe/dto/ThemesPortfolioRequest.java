/*
 * Binds the body of a themes portfolio create or update call as a mutable bean. It mixes plain
 * strings and string lists with the persisted Status and access role types.
 */
package com.bradevan.safe.dto;

import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Body of a strategic themes portfolio create/update request. */
@Getter
@Setter
public class ThemesPortfolioRequest {
	private String id;
	private String key;
	private String title;
	private String summary;
	private String description;
	private String color;
	private String textColor;
	private String backgroundPattern;
	private List<String> owners;
	private String ownerCollection;
	/**
	 * Linked collections and custom views are held as plain string lists.
	 */
	private List<String> linkedCollections;
	private List<String> linkedCustomViews;
	/**
	 * Open map of extra field values keyed by name, with untyped values.
	 */
	private Map<String, Object> fields;
	private Status status;
	private List<WorkSpaceAccessRole> accessRoles;
}
