package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * DTO for the sprintOneReadiness section of the health score.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SprintOneReadinessDTO {

    /**
     * Score penalty
     */
    private double deduction;

    /**
     * Count of sprint-one risks
     */
    private int sprintOneRisks;

    /**
     * Unknown JSON fields are ignored. Missing values default to 0.
     */
    public double getDeduction() {
        return deduction;
    }

    public void setDeduction(double deduction) {
        this.deduction = deduction;
    }

    public int getSprintOneRisks() {
        return sprintOneRisks;
    }

    public void setSprintOneRisks(int sprintOneRisks) {
        this.sprintOneRisks = sprintOneRisks;
    }
}
