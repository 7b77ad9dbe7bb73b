/*
 * Records one activity on an entity: who acted, when, what kind of event, which item, and what
 * changed. detail holds a free-form snapshot while changes is kept as text; actions, score and
 * scoreParams carry extra data for the event, and sessionBoard references the board.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * One activity entry of an entity: who did what and when, with a snapshot (detail) and the
 * changes as a JSON string.
 */
@Getter
@Setter
public class ItemLog extends BaseEntity {

	/** Keys of the changes map that get special handling. */
	public static enum Changes {
		archive, containerChanged, itemLinks, phoenixSequence, status, storyPoints, teamChanged, teamContainers
	}

	/** Prefixes of the per-action unique keys. */
	public static enum UniquePrefix {
		archive, byC, byLinks, byPlan, byPoints, byStatus, byT, byTC
	}

	private String name;

	private String title;

	private String key;

	private String itemId;

	private String itemType;

	private Date eventTime;

	private String activityBy;

	private String activitySource;

	/** What the entry records (EnumActivityType code); stored, unlike BaseEntity's. */
	private String eventType;

	private Object detail;

	private String changes;

	private Map<String, Object> actions;

	private Double score;

	private Map<String, Object> scoreParams;

	@DBRef
	private SessionBoard sessionBoard;

	public ItemLog() {
	}

	public ItemLog(String id) {
		super(id);
	}

	/**
	 * Sets the fields of a new log entry in one call; createdBy goes through the inherited setter
	 * because the field is not declared here, and fields not listed, such as name, actions and
	 * score, stay null.
	 */
	public ItemLog(String activityBy, String createdBy, String eventType, Date eventTime, String itemId,
			String itemType, String key, String title, Object detail, String changes) {
		this.activityBy = activityBy;
		setCreatedBy(createdBy);
		setEventType(eventType);
		this.eventTime = eventTime;
		this.itemId = itemId;
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.detail = detail;
		this.changes = changes;
	}
}
