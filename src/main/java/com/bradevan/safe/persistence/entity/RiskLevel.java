/*
 * Embedded band value; the limits are boxed Integers, so either bound may be null.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A band of a risk matrix: risks whose score lies from lowerLimit up to upperLimit get this
 * level.
 */
@Getter
@Setter
public class RiskLevel {

	private String title;

	private String color;

	private Integer lowerLimit;

	private Integer upperLimit;
}
