/*
 * One team's breakout slot: team id, date range, float start and end times, and an embedded room
 * link.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A team's slot in a team breakout event: its time and its virtual room.
 */
@Getter
@Setter
public class PiTeamBreakoutTeam {

	private String teamId;

	private Date startDate;

	private Date endDate;

	private Float startTime;

	private Float endTime;

	private PiJourneyRoomLink room;
}
