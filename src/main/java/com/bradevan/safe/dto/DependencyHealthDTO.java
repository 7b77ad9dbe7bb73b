/*
 * Matches the shape of CapacityHealthDTO, with bottleneckCount in place of overCommittedCount: a
 * deduction, bottleneck and total team counts, and a ratio. Unknown JSON properties are ignored on
 * read.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DependencyHealthDTO {

	private double deduction;
	private int bottleneckCount;
	private int totalTeams;
	/**
	 * Stored as given, since nothing here ties the ratio to bottleneckCount or totalTeams.
	 */
	private double ratio;

	public double getDeduction() {
		return deduction;
	}

	public void setDeduction(double deduction) {
		this.deduction = deduction;
	}

	public int getBottleneckCount() {
		return bottleneckCount;
	}

	public void setBottleneckCount(int bottleneckCount) {
		this.bottleneckCount = bottleneckCount;
	}

	public int getTotalTeams() {
		return totalTeams;
	}

	public void setTotalTeams(int totalTeams) {
		this.totalTeams = totalTeams;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

}
