/*
 * Keeps a labelled date range with text and background colours and a sequence. The constructors
 * fill everything except sequence, and the six-argument form also presets the id.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A labelled, coloured date range (e.g. a quarter) shown on timelines.
 */
@Getter
@Setter
public class TimeCapsule extends BaseEntity {

	private String label;

	private String textColor;

	private String bgColor;

	private Date startDate;

	private Date endDate;

	private Double sequence;

	public TimeCapsule() {
		super();
	}

	/**
	 * Implicitly calls the no-argument BaseEntity constructor, and leaves id and sequence unset.
	 */
	public TimeCapsule(String label, String textColor, String bgColor, Date startDate, Date endDate) {
		this.label = label;
		this.textColor = textColor;
		this.bgColor = bgColor;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public TimeCapsule(String id, String label, String textColor, String bgColor, Date startDate, Date endDate) {
		this(label, textColor, bgColor, startDate, endDate);
		this.id = id;
	}
}
