/*
 * Embedded occurrence with a date range and a room link; skipped defaults to false.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One planned occurrence of a Scrum of Scrums.
 */
@Getter
@Setter
public class SOSDateTime {

	private Date startDate;

	private Date endDate;

	private String roomLink;

	private boolean skipped;
}
