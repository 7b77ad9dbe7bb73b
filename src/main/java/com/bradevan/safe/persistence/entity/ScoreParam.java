/*
 * Describes one score parameter; min, max, the default and the allowed values are untyped Objects,
 * so any value type can be stored.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One parameter of a score card (e.g. a WSJF factor).
 */
@Getter
@Setter
public class ScoreParam {

	private String key;

	private String name;

	private String abbreviation;

	private String dataType;

	private String displayType;

	private Object min;

	private Object max;

	private Object defaultValue;

	private List<Object> allowedValues;
}
