/*
 * Scrum of Scrums meeting of a session's PI journey, with its date range, times, room, and
 * references to an answer template and its questions.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A Scrum of Scrums meeting of a PI journey with its room and its questions.
 */
@Getter
@Setter
public class PiSos extends BaseEntity {

	private String sessionId;

	private String piJourneyId;

	private String title;

	private String roomTitle;

	private String roomLink;

	private Date startDate;

	private Date endDate;

	/**
	 * Boxed floats, so they are null when no time was set.
	 */
	private Float startTime;

	private Float endTime;

	@DBRef
	private AnswerTemplate answerTemplate;

	@DBRef
	private List<Question> questions;
}
