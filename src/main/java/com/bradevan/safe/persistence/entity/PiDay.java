/*
 * One PI journey day: a date range from startDate to endDate and working hours as float start and
 * end times.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A day of a PI journey with its date and its working hours.
 */
@Getter
@Setter
public class PiDay extends BaseEntity {

	private String piJourneyId;

	private String title;

	private Date startDate;

	private Date endDate;

	private Float startTime;

	private Float endTime;
}
