/*
 * Agenda event of a PI journey with its timing, attachments, presenters held as references,
 * virtual rooms, breakout team slots and excluded locations.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.vos.Attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * An event on a PI agenda day; an event of type "breakout" also holds the team breakout rooms.
 */
@Getter
@Setter
public class PiJourneyEvent extends BaseEntity {

	private String piJourneyId;

	private String title;

	private String type;

	private String category;

	private String color;

	private String description;

	/** The date of the agenda day, set when the events are listed. */
	@Transient
	private Date startDate;

	/**
	 * Boxed floats, so an event without set times has null start and end.
	 */
	private Float startTime;

	private Float endTime;

	private List<Attachment> attachments;

	@DBRef
	private List<User> presenters;

	private List<PiJourneyRoomLink> rooms;

	/**
	 * Declared as ArrayList rather than List, so only an ArrayList can be set here.
	 */
	private ArrayList<PiTeamBreakoutTeam> teams;

	private List<String> excludeLocations;
}
