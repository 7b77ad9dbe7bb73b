/*
 * Converts a Status entity through the static factory fromStatus, which copies its id, archive
 * flag, tenant, row status and category into a new StatusMirror.
 */
package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.PropertyValidator;

public class StatusMirror extends BaseEntityMirror {

	private String category;

	public static StatusMirror fromStatus(Status status) {
		// A rejected status gives a null result rather than an empty mirror, so callers must check
		// for null.
		if(!PropertyValidator.isValid(status)) {
			return null;
		}
		StatusMirror statusMirror = new StatusMirror();
		statusMirror.setId(status.getId());
		statusMirror.setArchive(status.isArchive());
		statusMirror.setTenant(status.getTenant());
		statusMirror.setRowStatus(status.getRowStatus());
		statusMirror.setCategory(status.getCategory());
		return statusMirror;
	}
	
	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}
}
