/*
 * Maps one value-delivered entry of a JSON reply to a mutable bean. Unknown keys are ignored on
 * read, and null fields are left out on write.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** One AI-proposed "value delivered" item of a Strategic Theme. */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThemeValueDeliveredItem {
	/**
	 * Binds the snake-case JSON key to a camel-case field, so renaming the field keeps the wire
	 * name.
	 */
	@JsonProperty("outcome_type")
	private String outcomeType;
	private List<String> highlights;
	private List<String> evidence;
	/**
	 * Reuses the referenced-item shape of the portfolio summary response, under its snake-case
	 * key.
	 */
	@JsonProperty("referenced_items")
	private List<LLMPortfolioSummaryResponse.ReferencedItem> referencedItems;
}
