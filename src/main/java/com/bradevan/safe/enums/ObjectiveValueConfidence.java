/*
 * Confidence levels declared in ascending order, so ordinal and compareTo follow that ranking.
 */
package com.bradevan.safe.enums;

public enum ObjectiveValueConfidence {

	LOW, MEDIUM, HIGH
}
