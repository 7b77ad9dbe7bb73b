/*
 * Stores one comment on an entity, referenced by type and id, with its author and optional risk
 * linked by DBRef. mine, first and last are transient display flags that are never stored.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A comment on a risk or another entity (entityType/entityId).
 */
@Getter
@Setter
public class Conversation extends BaseEntity {

	@DBRef
	private User user;

	private String text;

	private String appUrl;

	private List<String> mentions;

	/**
	 * e.g. "Emoji"; null for plain comments.
	 */
	private String conversationType;

	private String entityType;

	private String entityId;

	@DBRef
	private Risk risk;

	/**
	 * Lombok generates isEdit() and setEdit() for this primitive flag, not isIsEdit.
	 */
	private boolean isEdit;

	@Transient
	private boolean mine;

	@Transient
	private boolean first;

	@Transient
	private boolean last;

}
