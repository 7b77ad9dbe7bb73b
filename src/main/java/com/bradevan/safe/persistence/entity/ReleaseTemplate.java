/*
 * Turns a release template's ordered phase list into dated roadmap items. createPhaseWith walks
 * the phases in order, places the first at the given start date and each later one a set number of
 * days after the item before it, and gives phases an end date but milestones only a start date.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.persistence.entity.roadmap.RoadmapItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class ReleaseTemplate extends BaseEntity {

	private String title;
	private String description;
	@DBRef
	private ArrayList<ReleaseTemplateItem> phases;

	/**
	 * endDate is never read. The local phases list holds the output and shadows the field, which
	 * the loop reads as this.phases; each item after the first is placed from the computed output
	 * item before it.
	 */
	public ArrayList<RoadmapItem> createPhaseWith(Date startDate, Date endDate) {

		ArrayList<RoadmapItem> phases = new ArrayList<RoadmapItem>();
		for (int i = 0; i < this.phases.size(); i++) {
			ReleaseTemplateItem phase = this.phases.get(i);
			RoadmapItem roadmapItem = new RoadmapItem();
			roadmapItem.setTitle(phase.getTitle());
			roadmapItem.setDescription(phase.getDescription());
			if (phase.getType() == ReleaseTemplateItem.Type.MILESTONE) {
				roadmapItem.setType(RoadmapItem.Type.MILESTONE);
			} else {
				roadmapItem.setType(RoadmapItem.Type.PHASE);
			}

			Calendar calender = Calendar.getInstance();

			if (i == 0) {
				roadmapItem.setStartDate(startDate);
				if (roadmapItem.getType() == RoadmapItem.Type.PHASE) {
					calender.setTime(startDate);
					// Example: a 5-day phase starting at midnight of day D moves to midnight of
					// D+4, and then 86399 more seconds, which Date.setSeconds rolls into hours and
					// minutes, end it at D+4 23:59:59.
					calender.add(Calendar.DATE, phase.getDurationInDays() - 1);
					Date _endDate = calender.getTime();
					_endDate.setSeconds(_endDate.getSeconds() + 86399);
					roadmapItem.setEndDate(_endDate);
				}
			} else {
				RoadmapItem preItem = phases.get(i - 1);
				Date date;
				if (preItem.getType() == RoadmapItem.Type.MILESTONE) {
					// Milestones have no end date, so the gap counts from the milestone's start.
					date = preItem.getStartDate();
					calender.setTime(date);
					calender.add(Calendar.DATE, phase.getStartAfterDays() + 1);
				} else {
					// The previous end is cut back to midnight so that whole days are added: with
					// that end at D+4 23:59:59 and startAfterDays 2, the next item starts at
					// midnight of D+7.
					date = normalizeDate(preItem.getEndDate());
					calender.setTime(date);
					calender.add(Calendar.DATE, phase.getStartAfterDays() + 1);
				}
				Date _startDate = calender.getTime();
				roadmapItem.setStartDate(_startDate);
				if (roadmapItem.getType() == RoadmapItem.Type.PHASE) {
					calender.setTime(_startDate);
					calender.add(Calendar.DATE, phase.getDurationInDays() - 1);
					Date _endDate = calender.getTime();
					_endDate.setSeconds(_endDate.getSeconds() + 86399);
					roadmapItem.setEndDate(_endDate);
				}
			}

			phases.add(roadmapItem);
		}

		return phases;
	}

	// Resets the time of day to midnight
	private Date normalizeDate(Date date) {
		// Midnight is taken in the JVM's default time zone, since Calendar.getInstance uses it.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<ReleaseTemplateItem> getPhases() {
		return phases;
	}

	public void setPhases(ArrayList<ReleaseTemplateItem> phases) {
		this.phases = phases;
	}

}
