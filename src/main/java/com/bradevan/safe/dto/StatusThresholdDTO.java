/*
 * Extends BaseDTO with a band's name, day limit, colours and health score settings.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Activity status band of companies: up to maxDays of inactivity, with its colours and health score. */
@Getter
@Setter
@NoArgsConstructor
public class StatusThresholdDTO extends BaseDTO {
	private String name;
	private int maxDays;
	private String color;
	private String bgColor;
	private double healthScoreBase;
	private double healthScoreDecayRate;

	/**
	 * Parameters follow the field order except description, which sits between bgColor and
	 * healthScoreBase; id and description go through the inherited setters because BaseDTO's
	 * fields are private.
	 */
	public StatusThresholdDTO(String id, String name, int maxDays, String color, String bgColor, String description,
			double healthScoreBase, double healthScoreDecayRate) {
		setId(id);
		this.name = name;
		this.maxDays = maxDays;
		this.color = color;
		this.bgColor = bgColor;
		setDescription(description);
		this.healthScoreBase = healthScoreBase;
		this.healthScoreDecayRate = healthScoreDecayRate;
	}
}
