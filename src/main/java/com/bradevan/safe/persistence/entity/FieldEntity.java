/*
 * Pairs a referenced Fields document with a container name, placing one field inside a layout.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A field placed on a layout, with the container (column) it sits in.
 */
@Getter
@Setter
public class FieldEntity {

	@DBRef
	private Fields field;

	private String container;
}
