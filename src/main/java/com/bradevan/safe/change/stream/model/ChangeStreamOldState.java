/*
 * Stored record of a document's state before an update, plus COLLECTION_NAME, the list of
 * collections whose changes both factories handle.
 */
package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.BaseEntity;

import org.springframework.data.mongodb.core.index.Indexed;

public class ChangeStreamOldState extends BaseEntity {

	/**
	 * A unique index allows only one saved state per itemId, so saving a second state for the same
	 * item fails unless the old one is replaced.
	 */
	@Indexed(unique = true)
	private String itemId;

	/**
	 * Typed as Object, so any entity shape can be kept as the "before" side of a change.
	 */
	private Object beforeUpdate;

	private String itemType;

	/**
	 * Constant names match the collection names in lower camel case. Both factory switches depend
	 * on this exact set.
	 */
	public enum COLLECTION_NAME {
		item, backlogItem, baseItem, baseItemLink, risk, riskRegister, session, itemLink, itemJiraDependency,
		solutionBoard
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public Object getBeforeUpdate() {
		return beforeUpdate;
	}

	public void setBeforeUpdate(Object beforeUpdate) {
		this.beforeUpdate = beforeUpdate;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
}
