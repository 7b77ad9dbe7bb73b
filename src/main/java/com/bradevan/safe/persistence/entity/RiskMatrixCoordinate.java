/*
 * Axis step with a title and a value.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One step of a risk matrix axis (impact or probability): a title and its numeric value.
 */
@Getter
@Setter
public class RiskMatrixCoordinate {

	private String title;

	private Integer value;

	/** True when both are null or both have the same title. */
	public static boolean areTitlesEqual(RiskMatrixCoordinate a, RiskMatrixCoordinate b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.title == null ? b.title == null : a.title.equals(b.title);
	}
}
