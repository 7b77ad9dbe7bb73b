/*
 * Ties an item type to a list of placed fields, plus system fields to leave off the form.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * The layout of the fields on the form of an item type; one layout per item type is the default.
 */
@Getter
@Setter
public class FieldsLayout extends BaseEntity {

	private String title;

	@DBRef
	private ItemType itemType;

	/**
	 * Primitive boolean, so it defaults to false, and Lombok names its accessors isDefault and
	 * setDefault.
	 */
	private boolean isDefault;

	private List<FieldEntity> fields;

	private List<String> systemFieldsToExclude;
}
