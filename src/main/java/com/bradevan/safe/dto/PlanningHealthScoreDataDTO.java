/*
 * Pairs a numeric health score with a confidence label, a breakdown and lines of rationale.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PlanningHealthScoreDataDTO {
	private double score;
	private String confidence;
	private HealthScoreBreakdownDTO breakdown;
	private List<String> rationale;
}
