/*
 * Priority entity with a title and a sequence.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StrategicThemePriority extends BaseEntity {

	private String title;

	/**
	 * Defaults to nanoTime divided by 100000 with integer division, e.g. 1234567890 gives 12345.0.
	 */
	private Double sequence = new Double(System.nanoTime() / 100000);
}
