/*
 * Stores one titled action point with a value, attached to any entity by type and id, plus a boxed
 * sequence number.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * An action point recorded on an entity (entityType/entityId).
 */
@Getter
@Setter
public class ActionPoint extends BaseEntity {

	private String entityType;

	private String entityId;

	private String title;

	private String value;

	private Double sequence;

}
