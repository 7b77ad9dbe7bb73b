/*
 * Holds a completion forecast. It contains remaining work points, projected velocity per sprint,
 * estimated sprints remaining, a completion date as a String, and a numeric confidence with a
 * textual level. Unknown JSON properties are ignored on read.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CompletionPredictionDTO {

	private double remainingWorkPoints;
	private double projectedVelocityPerSprint;
	/**
	 * Stored as an int and not derived here. For example, 40 remaining points at 15 per sprint
	 * gives 2.67 sprints, which fits this field only after the producer rounds it.
	 */
	private int estimatedSprintsRemaining;
	/**
	 * Kept as a String, so no date format is parsed or checked here.
	 */
	private String estimatedCompletionDate;
	private double confidence;
	private String confidenceLevel;

	public double getRemainingWorkPoints() {
		return remainingWorkPoints;
	}

	public void setRemainingWorkPoints(double remainingWorkPoints) {
		this.remainingWorkPoints = remainingWorkPoints;
	}

	public double getProjectedVelocityPerSprint() {
		return projectedVelocityPerSprint;
	}

	public void setProjectedVelocityPerSprint(double projectedVelocityPerSprint) {
		this.projectedVelocityPerSprint = projectedVelocityPerSprint;
	}

	public int getEstimatedSprintsRemaining() {
		return estimatedSprintsRemaining;
	}

	public void setEstimatedSprintsRemaining(int estimatedSprintsRemaining) {
		this.estimatedSprintsRemaining = estimatedSprintsRemaining;
	}

	public String getEstimatedCompletionDate() {
		return estimatedCompletionDate;
	}

	public void setEstimatedCompletionDate(String estimatedCompletionDate) {
		this.estimatedCompletionDate = estimatedCompletionDate;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public String getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(String confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
}
