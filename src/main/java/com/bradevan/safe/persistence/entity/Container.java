/*
 * Models a sprint document with titles, dates, timings and flags. It can be built empty, from an
 * id, from an id plus copy-tracking fields, from dates, or from a raw BasicDBObject.
 * toSimpleObject turns it back into a small map.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.HashMap;

import org.springframework.data.annotation.Transient;

import com.bradevan.safe.utils.DBUtils;
import com.mongodb.BasicDBObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A sprint (iteration) of a board.
 */
@Getter
@Setter
public class Container extends BaseEntity {

	private String title;

	private String label;

	private Double sequence;

	private Date startDate;

	private Date endDate;

	private Long startTime;

	private Long endTime;

	private Date startedOn;

	private Date endedOn;

	private Boolean isIPSprint;

	private Boolean processingSprintReport;

	private String nextStateId;

	private String sessionBoardId;

	private String solutionBoardId;

	/**
	 * Transient, so it is never stored and is always false on a freshly loaded container.
	 */
	@Transient
	private boolean suspendActivity;

	public Container() {
	}

	public Container(String id) {
		super(id);
	}

	/**
	 * Sets the copy-tracking ids inherited from BaseEntity, together with title and sequence.
	 */
	public Container(String id, String title, Double sequence, String originItemId, String duplicateOfId) {
		super(id);
		this.title = title;
		this.sequence = sequence;
		this.originItemId = originItemId;
		this.duplicateOfId = duplicateOfId;
	}

	/**
	 * Leaves id null, so the container stays unsaved until it is stored or given an id.
	 */
	public Container(String title, String label, Date startDate, Date endDate, boolean archive) {
		this.title = title;
		this.label = label;
		this.startDate = startDate;
		this.endDate = endDate;
		this.archive = archive;
	}

	/**
	 * Reads a stored (or embedded) container document.
	 */
	public Container(BasicDBObject object) {
		// The id is read before the null check, so a null object is also passed to
		// DBUtils.getIdFromDBObject. When that returns, every other field stays unset.
		this.id = DBUtils.getIdFromDBObject(object);
		if (object == null) {
			return;
		}
		this.title = object.getString("title");
		this.label = object.getString("label");
		// Any numeric type is widened to double, so an Integer 3 becomes 3.0. A missing or
		// non-numeric value gives null.
		this.sequence = object.get("sequence") instanceof Number ? ((Number) object.get("sequence")).doubleValue() : null;
		this.startDate = object.getDate("startDate");
		this.endDate = object.getDate("endDate");
		// Overwrites the tenant that BaseEntity took from the security context with the stored
		// one, which is null when the key is absent.
		this.tenant = object.getString("tenant");
	}

	/**
	 * Builds a fresh map of five keys and leaves out sequence, times and flags. Null fields appear
	 * as null values.
	 */
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		rowData.put("id", this.id);
		rowData.put("title", this.title);
		rowData.put("label", this.label);
		rowData.put("startDate", this.startDate);
		rowData.put("endDate", this.endDate);
		return rowData;
	}

}
