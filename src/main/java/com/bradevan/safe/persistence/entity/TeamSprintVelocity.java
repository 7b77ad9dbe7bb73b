/*
 * Records a team's velocity and committed load for one sprint on a session board, with auto and
 * manual update flags and the dates and audit-log ids of the last baseline and spill-over. The
 * copy constructor duplicates the sprint data into a new instance without copying the id. equals
 * compares ids only.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.PushField;

import java.util.Date;

import org.springframework.data.annotation.CreatedDate;

public class TeamSprintVelocity extends BaseEntity{

	
	private static final long serialVersionUID = -5713571030454550684L;
	
	private String sessionBoardId;
	private String teamId;
	private String sprintId;
	private Double velocity;
	private Double commitedLoad;
	/**
	 * These wrapper Booleans start false here, but a setter can still store null, so readers must
	 * handle null.
	 */
	private Boolean autoUpdate=false;
	private Boolean manualUpdate = false;
	
	@PushField
	@CreatedDate
	private Date lastBaseLineDate;
	@PushField
	@CreatedDate
	private Date lastSpillOverDate;
	
	
	private String lastBaseLineAuditLogId;
	private String lastSpillOverAuditLogId;

	private String nextStateId;
	

	public TeamSprintVelocity() {
		super();
	}
	
	
	public TeamSprintVelocity(String id) {
    	super(id);
    }
    
	public TeamSprintVelocity(TeamSprintVelocity tsv) {
		// Assigns the fields directly, so the Date objects are shared with tsv rather than cloned;
		// id, nextStateId and inherited fields are not copied.
		this.sessionBoardId = tsv.sessionBoardId;
		this.teamId = tsv.teamId;
		this.sprintId = tsv.sprintId;
		this.velocity = tsv.velocity;
		this.commitedLoad = tsv.commitedLoad;
		this.autoUpdate = tsv.autoUpdate;
		this.manualUpdate = tsv.manualUpdate;
		this.lastBaseLineDate = tsv.lastBaseLineDate;
		this.lastSpillOverDate = tsv.lastSpillOverDate;
		this.lastBaseLineAuditLogId = tsv.lastBaseLineAuditLogId;
		this.lastSpillOverAuditLogId = tsv.lastSpillOverAuditLogId;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TeamSprintVelocity other = (TeamSprintVelocity) obj;
		// Only two differing non-null ids make instances unequal: ids "a" and "b" give false,
		// while "a" against a null id, or two null ids, give true.
		if (getId() != null && other.getId() != null && !getId().equals(other.getId()))
			return false;
		return true;
	}

	public String getTeamId() {
		return teamId;
	}


	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}


	public String getSessionBoardId() {
		return sessionBoardId;
	}


	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}


	public String getSprintId() {
		return sprintId;
	}


	public void setSprintId(String sprintId) {
		this.sprintId = sprintId;
	}


	public Double getVelocity() {
		return velocity;
	}


	public void setVelocity(Double velocity) {
		this.velocity = velocity;
	}


	public Double getCommitedLoad() {
		return commitedLoad;
	}


	public void setCommitedLoad(Double commitedLoad) {
		this.commitedLoad = commitedLoad;
	}


	public Date getLastBaseLineDate() {
		return lastBaseLineDate;
	}


	public void setLastBaseLineDate(Date lastBaseLineDate) {
		this.lastBaseLineDate = lastBaseLineDate;
	}


	public Date getLastSpillOverDate() {
		return lastSpillOverDate;
	}


	public void setLastSpillOverDate(Date lastSpillOverDate) {
		this.lastSpillOverDate = lastSpillOverDate;
	}


	public String getLastBaseLineAuditLogId() {
		return lastBaseLineAuditLogId;
	}


	public void setLastBaseLineAuditLogId(String lastBaseLineAuditLogId) {
		this.lastBaseLineAuditLogId = lastBaseLineAuditLogId;
	}


	public String getLastSpillOverAuditLogId() {
		return lastSpillOverAuditLogId;
	}


	public void setLastSpillOverAuditLogId(String lastSpillOverAuditLogId) {
		this.lastSpillOverAuditLogId = lastSpillOverAuditLogId;
	}


	public Boolean getAutoUpdate() {
		return autoUpdate;
	}


	public void setAutoUpdate(Boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}


	public Boolean getManualUpdate() {
		return manualUpdate;
	}


	public void setManualUpdate(Boolean manualUpdate) {
		this.manualUpdate = manualUpdate;
	}

	public String getNextStateId() {
		return nextStateId;
	}

	public void setNextStateId(String nextStateId) {
		this.nextStateId = nextStateId;
	}
}
