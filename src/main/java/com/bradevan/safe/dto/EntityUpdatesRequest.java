/*
 * Names its target entity three ways, by id, key and type, and lists its parents as string ids,
 * alongside a theme id.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Body of a status update create/edit request. */
@Getter
@Setter
public class EntityUpdatesRequest {
	private String id;
	private String entityId;
	private String entityKey;
	private String entityType;
	private String description;
	private List<String> parents;
	private String themeId;
}
