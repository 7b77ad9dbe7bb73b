/*
 * Null fields are left out of the JSON, but the six counts are int primitives, so they are always
 * written, as zero when unset.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/** A strategic theme as given to the LLM, with its objective and value counts. */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StrategicThemeSummary {
	private String themeId;
	private String title;
	private String status;
	private String description;
	private String shortSummary;
	private String priority;
	private String startDate;
	private String endDate;
	private int objectivesCount;
	/**
	 * krsCompletedCount is set apart from krsCount, and nothing here caps it at krsCount.
	 */
	private int krsCount;
	private int krsCompletedCount;
	private int deliveredCount;
	private int emergingCount;
	private int notYetCount;
}
