/*
 * Stores a company's stats, survey data and contact as plain strings together with a last-active
 * time; it is a data holder with getters and setters and no logic.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

public class KendisStats extends BaseEntity {
	private String companyId;
	private String stats;
	private String surveyData;
	private String contact;
	private Date lastActive;

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getStats() {
		return stats;
	}

	public void setStats(String stats) {
		this.stats = stats;
	}

	public String getSurveyData() {
		return surveyData;
	}

	public void setSurveyData(String surveyData) {
		this.surveyData = surveyData;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	/**
	 * Returns the stored Date itself, so mutating it changes this entity's value.
	 */
	public Date getLastActive() {
		return lastActive;
	}

	public void setLastActive(Date lastActive) {
		this.lastActive = lastActive;
	}

}
