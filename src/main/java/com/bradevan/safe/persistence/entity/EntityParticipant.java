/*
 * Links a user id to an entity identified by the ownerType and ownerId pair.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A user taking part in an entity (ownerType/ownerId).
 */
@Getter
@Setter
public class EntityParticipant extends BaseEntity {

	private String ownerType;

	private String ownerId;

	private String userId;

	public EntityParticipant() {
	}

	/**
	 * Fills all three fields in one step; the no-argument constructor leaves them null.
	 */
	public EntityParticipant(String ownerType, String ownerId, String userId) {
		this.ownerType = ownerType;
		this.ownerId = ownerId;
		this.userId = userId;
	}

}
