package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * PiTeamCapacity Entity
 * 
 * 
 */
public class PiTeamCapacity extends BaseEntity {

	private String piJourneyId;
	private String sessionId;
	/**
	 * New records start with team-level capacity hidden.
	 */
	private Boolean showTeamLevelCapacity = false;

	/**
	 * The team, sites and user capacities are references, resolved eagerly each time this record
	 * loads.
	 */
	@DBRef
	private Team team;

	@DBRef
	private ArrayList<PiSite> sites;

	@DBRef
	private ArrayList<PiUserCapacity> usersCapacity;

	/**
	 * Stored inside this document. List lookups such as contains or remove use
	 * PiContainerCapacity.equals, which matches by containerId, so an entry without one matches
	 * any entry.
	 */
	private ArrayList<PiContainerCapacity> teamCapacity;

	/**
	 * @return the piJourneyId
	 */
	public String getPiJourneyId() {
		return piJourneyId;
	}

	/**
	 * @param piJourneyId
	 *            the piJourneyId to set
	 */
	public void setPiJourneyId(String piJourneyId) {
		this.piJourneyId = piJourneyId;
	}

	/**
	 * @return the team
	 */
	public Team getTeam() {
		return team;
	}

	/**
	 * @param team
	 *            the team to set
	 */
	public void setTeam(Team team) {
		this.team = team;
	}

	/**
	 * @return the sites
	 */
	public ArrayList<PiSite> getSites() {
		return sites;
	}

	/**
	 * @param sites
	 *            the sites to set
	 */
	public void setSites(ArrayList<PiSite> sites) {
		this.sites = sites;
	}

	/**
	 * @return the usersCapacity
	 */
	public ArrayList<PiUserCapacity> getUsersCapacity() {
		return usersCapacity;
	}

	/**
	 * @param usersCapacity
	 *            the usersCapacity to set
	 */
	public void setUsersCapacity(ArrayList<PiUserCapacity> usersCapacity) {
		this.usersCapacity = usersCapacity;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the showTeamLevelCapacity
	 */
	public Boolean getShowTeamLevelCapacity() {
		return showTeamLevelCapacity;
	}

	/**
	 * @param showTeamLevelCapacity
	 *            the showTeamLevelCapacity to set
	 */
	public void setShowTeamLevelCapacity(Boolean showTeamLevelCapacity) {
		this.showTeamLevelCapacity = showTeamLevelCapacity;
	}

	/**
	 * @return the teamCapacity
	 */
	public ArrayList<PiContainerCapacity> getTeamCapacity() {
		return teamCapacity;
	}

	/**
	 * @param teamCapacity
	 *            the teamCapacity to set
	 */
	public void setTeamCapacity(ArrayList<PiContainerCapacity> teamCapacity) {
		this.teamCapacity = teamCapacity;
	}

}
