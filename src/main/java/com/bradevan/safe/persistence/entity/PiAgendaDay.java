/*
 * Links one PiDay to the PiJourneyEvent documents on it; the day reference loads with this
 * document, the events only when first accessed.
 */
package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * PiAgendaDay Entity
 * 
 * 
 */
public class PiAgendaDay extends BaseEntity {

	@DBRef
	private PiDay day;

	@DBRef(lazy = true)
	private ArrayList<PiJourneyEvent> events;

	public PiDay getDay() {
		return day;
	}

	public void setDay(PiDay day) {
		this.day = day;
	}

	public ArrayList<PiJourneyEvent> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<PiJourneyEvent> events) {
		this.events = events;
	}

	
}
