/*
 * Every number is a Double wrapper, so a missing baseline, current, target or progress stays null;
 * direction takes a PortfolioThemeMetricDirection value.
 */
package com.bradevan.safe.dto;

import com.bradevan.safe.enums.PortfolioThemeMetricDirection;

import lombok.Getter;
import lombok.Setter;

/** A measured value of an objective: baseline, current and target, with the computed progress. */
@Getter
@Setter
public class ObjectiveValueMetric {
	private String name;
	private Double baseline;
	private Double current;
	private Double target;
	private PortfolioThemeMetricDirection direction;
	private Double progress;
	private String status;
}
