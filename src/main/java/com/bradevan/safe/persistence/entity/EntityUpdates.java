/*
 * Stores one user's update on an entity, identified by type, id and key, along with a theme id and
 * parent ids.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.annotation.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * A status update written by a user on an entity (e.g. a theme).
 */
@Getter
@Setter
public class EntityUpdates extends BaseEntity {

	private String entityType;

	private String entityId;

	private String entityKey;

	private String themeId;

	private List<String> parents;

	private String description;

	/**
	 * Only this id is persisted; the transient user field is never written to the store.
	 */
	private String userId;

	/**
	 * Filled from userId when read.
	 */
	@Transient
	private User user;

}
