/*
 * Logs one change to a backlog item as before and after maps, with who made it and when. EventType
 * names the change as a create or an update.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One change of a backlog item: its state before and after.
 */
@Getter
@Setter
public class BacklogItemLog extends BaseEntity {

	public enum EventType {
		CREATED, UPDATED
	}

	private String itemId;

	private String itemType;

	private String activityBy;

	private Date eventTime;

	private Map<String, Object> changeFrom;

	private Map<String, Object> changeTo;

}
