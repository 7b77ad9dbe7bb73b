/*
 * Plain value with no BaseEntity parent; id names the score card field being mapped.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps a score card (WSJF) field, by its id, to an ALM field, with the field's value type.
 */
@Getter
@Setter
public class FieldMapping {

	private String id;

	private String mappedToFieldId;

	private String type;
}
