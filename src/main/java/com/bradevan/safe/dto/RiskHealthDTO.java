package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * DTO for the riskHealth section of the health score.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RiskHealthDTO {

    /**
     * Score deduction from risk health
     */
    private double deduction;

    /**
     * Count of active and unmitigated high-risk items
     */
    private int highUnmitigatedCount;

    /**
     * Total count of high-risk items
     */
    private int highTotal;

    /**
     * Total count of all risks
     */
    private int totalRisks;

    /**
     * Unknown JSON fields are ignored. Absent ones leave these primitives at 0, so a missing
     * deduction reads the same as no deduction at all.
     */
    public double getDeduction() {
        return deduction;
    }

    public void setDeduction(double deduction) {
        this.deduction = deduction;
    }

    public int getHighUnmitigatedCount() {
        return highUnmitigatedCount;
    }

    public void setHighUnmitigatedCount(int highUnmitigatedCount) {
        this.highUnmitigatedCount = highUnmitigatedCount;
    }

    /**
     * Nothing here keeps highUnmitigatedCount within highTotal, or highTotal within totalRisks.
     */
    public int getHighTotal() {
        return highTotal;
    }

    public void setHighTotal(int highTotal) {
        this.highTotal = highTotal;
    }

    public int getTotalRisks() {
        return totalRisks;
    }

    public void setTotalRisks(int totalRisks) {
        this.totalRisks = totalRisks;
    }
}
