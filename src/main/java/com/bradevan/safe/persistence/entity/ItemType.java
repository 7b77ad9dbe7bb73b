/*
 * Item type with a title, a nested flag and the types its items may contain.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A type of item (Epic, Feature, Objective...); nested types can hold items of the allowed types.
 */
@Getter
@Setter
public class ItemType extends BaseEntity {

	private String title;

	private Boolean nested;

	private String[] allowedTypes;

	public ItemType() {
	}

	/**
	 * Reads a stored item type document given as a map: its _id, title and nested flag.
	 */
	public ItemType(Map<String, Object> map) {
		// A missing _id gives a null id; any other id value, such as an ObjectId, is turned into
		// its string form.
		super(map.get("_id") == null ? null : String.valueOf(map.get("_id")));
		// Casts throw ClassCastException if the map holds other types; allowedTypes is never read
		// here and stays null.
		this.title = (String) map.get("title");
		this.nested = (Boolean) map.get("nested");
	}
}
