/*
 * Maps one attention item from JSON: unknown properties are ignored, and null fields are left out
 * when written.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortfolioLeadershipAttentionItem {
	private String item;
	private String why;
	/**
	 * Read and written under the snake_case name recommended_action.
	 */
	@JsonProperty("recommended_action")
	private String recommendedAction;
	private String urgency;
	private List<String> evidence;
}
