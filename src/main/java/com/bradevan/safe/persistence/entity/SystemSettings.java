/*
 * Holds a global settings document keyed by settingType, carrying a list of status thresholds.
 * Each threshold is a plain value object with a name, a maximum day count, display colours, a
 * description and health-score parameters.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A global settings document, one per settingType.
 */
@Getter
@Setter
public class SystemSettings extends BaseEntity {

	private String settingType;

	private List<StatusThreshold> statusThresholds;

	/**
	 * Does not extend BaseEntity and is only reached through the settings list. Lombok supplies an
	 * empty constructor and an all-fields constructor whose parameters follow the field order.
	 */
	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class StatusThreshold {

		private String id;

		private String name;

		private Integer maxDays;

		private String color;

		private String bgColor;

		private String description;

		private Double healthScoreBase;

		private Double healthScoreDecayRate;
	}
}
