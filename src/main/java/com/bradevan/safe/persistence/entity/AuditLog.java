/*
 * Stores an audit record tied to a board and a session: event text, a resource name, a data
 * payload, a free-form metadata map, a sprint id and a link to a baseline record. Each constructor
 * sets a different subset of fields. The one taking createdBy and createdOn fills those inherited
 * fields directly. The event type is kept in this class's own transient field through overrides of
 * BaseEntity's accessors.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.Map;

public class AuditLog extends BaseEntity {

	private String sessionBoardId;
	private String sessionId;
	/**
	 * transient keeps eventType out of Java serialization, and Spring Data mapping skips transient
	 * fields too, so a record read back from the store has it null.
	 */
	private transient String eventType;

	private String eventText;

	private String auditResource;

	private String auditData;

	private Map<String, Object> auditMeta;

	private String sprintId;
	private String linkedBaseLineAuditLogId;

	/**
	 * Defaults to FALSE; because it is boxed, it can still be set to null.
	 */
	private Boolean resolvedInStateChanged = Boolean.FALSE;

	public AuditLog() {
	}

	/**
	 * Delegates to BaseEntity's id constructor; every other field keeps its default.
	 */
	public AuditLog(String id) {
		super(id);
	}

	public AuditLog(String createdBy, String eventType, Date createdOn, String eventText) {
		this.createdBy = createdBy;
		this.eventType = eventType;
		this.createdOn = createdOn;
		this.eventText = eventText;
	}

	public AuditLog(String sessionBoardId, String eventType, String auditData) {
		this.sessionBoardId = sessionBoardId;
		this.eventType = eventType;
		this.auditData = auditData;
	}

	public AuditLog(String sessionBoardId, String eventType) {
		this.sessionBoardId = sessionBoardId;
		this.eventType = eventType;
	}

	public AuditLog(String sessionBoardId, String sessionId, String eventType, String auditData) {
		this.sessionBoardId = sessionBoardId;
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.auditData = auditData;
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	/**
	 * Overrides BaseEntity's pair so reads and writes go to this class's transient field.
	 */
	@Override
	public String getEventType() {
		return eventType;
	}

	@Override
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getAuditResource() {
		return auditResource;
	}

	public void setAuditResource(String auditResource) {
		this.auditResource = auditResource;
	}

	public String getAuditData() {
		return auditData;
	}

	public void setAuditData(String auditData) {
		this.auditData = auditData;
	}

	public String getEventText() {
		return eventText;
	}

	public void setEventText(String reason) {
		this.eventText = reason;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Map<String, Object> getAuditMeta() {
		return auditMeta;
	}

	public void setAuditMeta(Map<String, Object> auditMeta) {
		this.auditMeta = auditMeta;
	}

	public String getSprintId() {
		return sprintId;
	}

	public void setSprintId(String sprintId) {
		this.sprintId = sprintId;
	}

	public String getLinkedBaseLineAuditLogId() {
		return linkedBaseLineAuditLogId;
	}

	public void setLinkedBaseLineAuditLogId(String linkedBaseLineAuditLogId) {
		this.linkedBaseLineAuditLogId = linkedBaseLineAuditLogId;
	}

	public Boolean getResolvedInStateChanged() {
		return resolvedInStateChanged;
	}

	public void setResolvedInStateChanged(Boolean resolvedInStateChanged) {
		this.resolvedInStateChanged = resolvedInStateChanged;
	}
}
