/*
 * Persistent journey record tied to a session id, referencing its sites, days and one agenda
 * stored as separate documents, and holding capacity display settings with defaults.
 */
package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * PiJourney Entity
 * 
 * 
 */
public class PiJourney extends BaseEntity {

	private String sessionId;

	@DBRef
	private ArrayList<PiSite> sites;

	@DBRef
	private ArrayList<PiDay> days;

	/**
	 * Lazy reference: the agenda document is fetched only when it is first accessed, not when the
	 * journey loads.
	 */
	@DBRef(lazy = true)
	private PiAgenda agenda;

	/**
	 * A new journey starts with a default capacity of 8 per user until it is set otherwise.
	 */
	private Float defaultUserCapacity = Float.valueOf(8);

	/**
	 * Both flags default to true on a new object, so location and role are shown in capacity
	 * unless turned off.
	 */
	private Boolean showLocationInCapacity = true;
	private Boolean showRoleInCapacity = true;
	private String shareUrl;

	public ArrayList<PiSite> getSites() {
		return sites;
	}

	public void setSites(ArrayList<PiSite> sites) {
		this.sites = sites;
	}

	public ArrayList<PiDay> getDays() {
		return days;
	}

	public void setDays(ArrayList<PiDay> days) {
		this.days = days;
	}

	public PiAgenda getAgenda() {
		return agenda;
	}

	public void setAgenda(PiAgenda agenda) {
		this.agenda = agenda;
	}

	public Float getDefaultUserCapacity() {
		return defaultUserCapacity;
	}

	public void setDefaultUserCapacity(Float defaultUserCapacity) {
		this.defaultUserCapacity = defaultUserCapacity;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the showLocationInCapacity
	 */
	public Boolean getShowLocationInCapacity() {
		return showLocationInCapacity;
	}

	/**
	 * @param showLocationInCapacity
	 *            the showLocationInCapacity to set
	 */
	public void setShowLocationInCapacity(Boolean showLocationInCapacity) {
		this.showLocationInCapacity = showLocationInCapacity;
	}

	/**
	 * @return the shareUrl
	 */
	public String getShareUrl() {
		return shareUrl;
	}

	/**
	 * @param shareUrl
	 *            the shareUrl to set
	 */
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	/**
	 * @return the showRoleInCapacity
	 */
	public Boolean getShowRoleInCapacity() {
		return showRoleInCapacity;
	}

	/**
	 * @param showRoleInCapacity
	 *            the showRoleInCapacity to set
	 */
	public void setShowRoleInCapacity(Boolean showRoleInCapacity) {
		this.showRoleInCapacity = showRoleInCapacity;
	}

}
