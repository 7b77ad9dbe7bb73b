/*
 * Ties an entity, named by type and id, to a watching user or group, both held as DBRef links. The
 * constructors only pass through to BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A user or group that follows an entity (e.g. a risk).
 */
@Getter
@Setter
public class Watcher extends BaseEntity {

	private String entityType;

	private String entityId;

	private String type;

	@DBRef
	private User user;

	@DBRef
	private Group group;

	public Watcher() {
		super();
	}

	public Watcher(String id) {
		super(id);
	}
}
