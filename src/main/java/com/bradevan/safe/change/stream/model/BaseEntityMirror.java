/*
 * Shared base for every mirror entity: the document id, the archive flag, a row status, the tenant
 * and a change revision date. It implements Serializable, so subclass fields must be serializable
 * too.
 */
package com.bradevan.safe.change.stream.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;

public abstract class BaseEntityMirror implements Serializable {

	@Id
	protected String id;

	/**
	 * Defaults to false, so a mirror whose source leaves the flag out counts as not archived.
	 */
	protected boolean archive = false;

	protected Integer rowStatus;

	protected String tenant;
	
	/**
	 * Private, unlike the other fields, so subclasses must use the accessors.
	 */
	private Date changeRevision;
	


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public Integer getRowStatus() {
		return rowStatus;
	}

	public void setRowStatus(Integer rowStatus) {
		this.rowStatus = rowStatus;
	}

	public String getTenant() {
		return tenant;
	}
	
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public Date getChangeRevision() {
		return changeRevision;
	}

	public void setChangeRevision(Date changeRevision) {
		this.changeRevision = changeRevision;
	}
}
