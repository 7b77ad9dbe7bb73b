/*
 * Holds one user's capacity record for a piJourneyId and session board, mapped by Spring Data
 * MongoDB: the user, system role and site are stored as @DBRef links to their own documents, while
 * journey, board and team are kept as plain id strings and per-container figures are embedded as a
 * list.
 */
package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class PiUserCapacity extends BaseEntity {
		
	private String piJourneyId;
	private String sessionBoardId;
	@DBRef
	private User user;
	@DBRef
	private PiSystemRole systemRole;
	@DBRef
	private PiSite site;
	private String teamId;
	/**
	 * Null until set; the getter hands back this same list, so changes a caller makes to it alter
	 * the entity.
	 */
	private ArrayList<PiContainerCapacity> containersCapacity;

	public String getPiJourneyId() {
		return piJourneyId;
	}

	public void setPiJourneyId(String piJourneyId) {
		this.piJourneyId = piJourneyId;
	}
	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public ArrayList<PiContainerCapacity> getContainersCapacity() {
		return containersCapacity;
	}

	public void setContainersCapacity(ArrayList<PiContainerCapacity> containersCapacity) {
		this.containersCapacity = containersCapacity;
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	public PiSystemRole getSystemRole() {
		return systemRole;
	}

	public void setSystemRole(PiSystemRole piSystemRole) {
		this.systemRole = piSystemRole;
	}

	public PiSite getSite() {
		return site;
	}

	public void setSite(PiSite site) {
		this.site = site;
	}
}
