/*
 * Groups velocity figures for a projection: three summary numbers, a per-team list and a
 * completion prediction. Unknown JSON properties are ignored on read.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Data transfer object holding historical, current and projected velocity,
 * per-team velocity and a completion prediction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VelocityProjectionsDataDTO {

    /**
     * The three velocities are primitive doubles, so a missing value reads as 0.0 and cannot be
     * told apart from a real zero.
     */
    private double averageHistoricalVelocity;

    private double currentVelocity;

    private double projectedVelocity;

    /**
     * The object fields have no default and stay null until they are set or supplied in the input
     * JSON.
     */
    private List<TeamVelocityDataDTO> teamsVelocity;

    private CompletionPredictionDTO completionPrediction;


    public double getAverageHistoricalVelocity() {
        return averageHistoricalVelocity;
    }

    public void setAverageHistoricalVelocity(double averageHistoricalVelocity) {
        this.averageHistoricalVelocity = averageHistoricalVelocity;
    }

    public double getCurrentVelocity() {
        return currentVelocity;
    }

    public void setCurrentVelocity(double currentVelocity) {
        this.currentVelocity = currentVelocity;
    }

    public double getProjectedVelocity() {
        return projectedVelocity;
    }

    public void setProjectedVelocity(double projectedVelocity) {
        this.projectedVelocity = projectedVelocity;
    }

    public List<TeamVelocityDataDTO> getTeamsVelocity() {
        return teamsVelocity;
    }

    /**
     * Stores the caller's list reference as given, null included.
     */
    public void setTeamsVelocity(List<TeamVelocityDataDTO> teamsVelocity) {
        this.teamsVelocity = teamsVelocity;
    }

    public CompletionPredictionDTO getCompletionPrediction() {
        return completionPrediction;
    }

    public void setCompletionPrediction(CompletionPredictionDTO completionPrediction) {
        this.completionPrediction = completionPrediction;
    }
}
