/*
 * Board scoring scheme with a type, a formula, field mappings, parameters keyed by name, and a
 * card limit.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The scoring scheme of a board (WSJF by default) and the fields its parameters map to.
 */
@Getter
@Setter
public class ScoreCard extends BaseEntity {

	private String type;

	private String title;

	private String sessionId;

	private boolean custom;

	private String formula;

	private Integer maxCriteriaCardLimit;

	private List<FieldMapping> mappings;

	private Map<String, ScoreParam> params;

	/**
	 * WSJF is the only type listed; the type field itself is a free string.
	 */
	public enum Type {
		WSJF
	}
}
