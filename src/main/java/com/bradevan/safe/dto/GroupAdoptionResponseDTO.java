/*
 * Returns one adoption row per group together with the period they cover, both built from the
 * nested classes.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Adoption per feature group over a period. */
@Getter
@Setter
public class GroupAdoptionResponseDTO {
	private List<GroupAdoptionDTO> data;
	private PeriodDTO period;

	@Getter
	@Setter
	public static class GroupAdoptionDTO {
		private String name;
		/**
		 * Adoption and trend percentage are doubles beside long company and item counts, while
		 * trend itself is a string label.
		 */
		private double companyAdoption;
		private long companiesUsing;
		private long eligibleCompanies;
		private int adoptedFeatures;
		private int totalFeatures;
		private long itemsCreated;
		private String trend;
		private double trendPercentage;
		private String priority;
	}

	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class PeriodDTO {
		/**
		 * The period bounds are strings, kept exactly as the sender formatted them.
		 */
		private String startDate;
		private String endDate;
	}
}
