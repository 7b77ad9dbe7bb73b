/*
 * Records one log event as a time and a type, with references to its session board and item log.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class ItemLogMap extends BaseEntity{

	
	private Date eventTime;
	private String eventType;
	@DBRef
	private SessionBoard sessionBoard;
	@DBRef
	private ItemLog itemLog;
	

	public ItemLogMap() {
		super();
	}

	/**
	 * Overrides the BaseEntity accessors using this class's own eventType field.
	 */
	@Override
	public String getEventType() {
		return eventType;
	}

	@Override
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public ItemLogMap(String id) {
		super();
		this.id = id;
	}

	public SessionBoard getSessionBoard() {
		return sessionBoard;
	}

	public void setSessionBoard(SessionBoard sessionBoard) {
		this.sessionBoard = sessionBoard;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public ItemLog getItemLog() {
		return itemLog;
	}

	public void setItemLog(ItemLog itemLog) {
		this.itemLog = itemLog;
	}
}
