/*
 * Subclasses inherit these fields and accessors, and a subclass constructor fills them through the
 * setters, as StatusThresholdDTO does with id and description.
 */
package com.bradevan.safe.dto;

import java.util.Date;

/**
 * Fields shared by the transfer objects: id, title, description and the audit stamps. Accessors
 * are written out so that the MapStruct mappers see them.
 */
public class BaseDTO {
	/**
	 * The id is held as a string, so any key format passes through unchanged.
	 */
	private String id;
	private String title;
	private String description;
	private String createdBy;
	/**
	 * The audit stamps are mutable Date objects, and their getters and setters hand over the same
	 * instance, so it is shared with the caller rather than copied.
	 */
	private Date createdOn;
	private String updatedBy;
	private Date updatedOn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}
}
