/*
 * A single key, operator and values test; value is an array, so one rule can list several values.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One rule of a lane criteria: key, operator (e.g. "EQUALS") and values.
 */
@Getter
@Setter
public class CriteriaRule {

	private String key;

	private String operator;

	private Object[] value;

}
