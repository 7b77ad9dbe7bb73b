/*
 * Status update record tied to any entity through ownerType and ownerId, with its title, body,
 * source and contributing user ids.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A status update posted on an entity (ownerType/ownerId).
 */
@Getter
@Setter
public class EntityUpdate extends BaseEntity {

	private String ownerType;

	private String ownerId;

	private String title;

	private String body;

	private String sourceType;

	private List<String> contributorUserIds;

}
