/*
 * Null fields are left out of the JSON, but the three collections start out empty, so they are
 * written as empty rather than missing.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Payload sent to the LLM for a portfolio value statement: lifecycle, the portfolio, business
 * intent, time context, strategic themes, objective value signals, rollup, value rules and
 * evidence references.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortfolioValueLLMRequest {
	private String lifecycleState;
	private String lifecycleDirective;
	private PortfolioRef portfolio;
	private ObjectiveBusinessIntent businessIntent;
	/**
	 * timeContext and evidenceRefs are free-form maps, so their keys are set by whoever fills
	 * them.
	 */
	private Map<String, Object> timeContext;
	private List<StrategicThemeSummary> strategicThemes = new ArrayList<>();
	private List<ObjectiveValueSignal> objectives = new ArrayList<>();
	private PortfolioRollup rollup;
	private String valueRules;
	private Map<String, Object> evidenceRefs = new HashMap<>();

	/**
	 * Identifies the portfolio by name, timeframe, texts and date strings; its own null fields are
	 * also omitted.
	 */
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class PortfolioRef {
		private String id;
		private String name;
		private String timeframe;
		private String summary;
		private String description;
		private String startDate;
		private String endDate;
	}
}
