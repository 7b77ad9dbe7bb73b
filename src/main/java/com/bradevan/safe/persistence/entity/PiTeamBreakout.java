package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;

public class PiTeamBreakout extends BaseEntity {

	private String piJourneyId;
	private String title;
	/**
	 * No order between startTime and endTime is enforced here, and either may be null.
	 */
	private Float startTime;
	private Float endTime;
	/**
	 * teams and sosRoom have no DBRef, so they are stored inside the breakout document and loaded
	 * with it.
	 */
	private ArrayList<PiTeamBreakoutTeam> teams;
	private PiJourneyRoomLink sosRoom;

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the teams
	 */
	public ArrayList<PiTeamBreakoutTeam> getTeams() {
		return teams;
	}

	/**
	 * @param teams
	 *            the teams to set
	 */
	public void setTeams(ArrayList<PiTeamBreakoutTeam> teams) {
		this.teams = teams;
	}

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
	 * @return the sosRoom
	 */
	public PiJourneyRoomLink getSosRoom() {
		return sosRoom;
	}

	/**
	 * @param sosRoom
	 *            the sosRoom to set
	 */
	public void setSosRoom(PiJourneyRoomLink sosRoom) {
		this.sosRoom = sosRoom;
	}

	/**
	 * @return the startTime
	 */
	public Float getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(Float startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public Float getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(Float endTime) {
		this.endTime = endTime;
	}

}
