/*
 * Records an application-level audit event as three strings: what happened, by whom and from which
 * source.
 */
package com.bradevan.safe.persistence.entity;

public class AppAuditLog extends BaseEntity {

	/**
	 * Only one constant is declared; event is a free string, and nothing here ties it to this
	 * enum.
	 */
	public enum EVENT_TYPE {
		AUTHENTICATION_FAILED
	}

	private String event;

	private String eventBy;

	private String eventSource;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEventBy() {
		return eventBy;
	}

	public void setEventBy(String eventBy) {
		this.eventBy = eventBy;
	}

	public String getEventSource() {
		return eventSource;
	}

	public void setEventSource(String eventSource) {
		this.eventSource = eventSource;
	}
}
