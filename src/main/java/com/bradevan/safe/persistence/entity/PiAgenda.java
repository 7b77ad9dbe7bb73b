/*
 * Persistent agenda tied to one journey by id, holding a list of columns to exclude and its agenda
 * days.
 */
package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * PiAgenda Entity
 * 
 * 
 */
public class PiAgenda extends BaseEntity {

	private String piJourneyId;
	private ArrayList<String> excludeColumns;
	/**
	 * The days are separate PiAgendaDay documents, referenced through Spring Data MongoDB and
	 * fetched only when first accessed.
	 */
	@DBRef(lazy = true)
	private ArrayList<PiAgendaDay> piAgendaDays;

	public ArrayList<PiAgendaDay> getPiAgendaDays() {
		return piAgendaDays;
	}

	public void setPiAgendaDays(ArrayList<PiAgendaDay> piAgendaDays) {
		this.piAgendaDays = piAgendaDays;
	}

	public String getPiJourneyId() {
		return piJourneyId;
	}

	public void setPiJourneyId(String piJourneyId) {
		this.piJourneyId = piJourneyId;
	}

	public ArrayList<String> getExcludeColumns() {
		return excludeColumns;
	}

	public void setExcludeColumns(ArrayList<String> excludeColumns) {
		this.excludeColumns = excludeColumns;
	}

	
	
}
