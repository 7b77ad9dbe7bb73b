/*
 * Holds portfolio statistics: an overall value completion figure, objective counts in three
 * buckets, theme counts in three buckets, a list of top blockers and a generation timestamp
 * string. The numeric fields are boxed types, so a statistic that is never set stays null.
 * NON_NULL inclusion then leaves it out of the JSON instead of writing zero. The class does no
 * computation or validation; callers fill it through the setters.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Computed portfolio statistics.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortfolioRollup {

    // ── Objective stats ──────────────────────────────────────────────────────
    private Double  overallValueCompletion;
    /**
     * The three objective counts are independent fields, and nothing here makes them add up to any
     * total.
     */
    private Integer objectivesDeliveredCount;
    private Integer objectivesEmergingCount;
    private Integer objectivesNotYetCount;

    // ── Theme stats ──────────────────────────────────────────────────────────
    private Integer themesOnTrackCount;
    /**
     * Like the objective counts, the three theme counts are set one by one and are not checked
     * against each other.
     */
    private Integer themesAtRiskCount;
    private Integer themesOffTrackCount;

    // ── Top blockers ─────────────────────────────────────────────────────────
    private List<String> topBlockers = new ArrayList<>();

    // ── Timestamp ────────────────────────────────────────────────────────────
    private String generatedAt;

    // ── Getters & Setters ────────────────────────────────────────────────────

    public Double getOverallValueCompletion() {
        return overallValueCompletion;
    }

    public void setOverallValueCompletion(Double overallValueCompletion) {
        this.overallValueCompletion = overallValueCompletion;
    }

    public Integer getObjectivesDeliveredCount() {
        return objectivesDeliveredCount;
    }

    public void setObjectivesDeliveredCount(Integer objectivesDeliveredCount) {
        this.objectivesDeliveredCount = objectivesDeliveredCount;
    }

    public Integer getObjectivesEmergingCount() {
        return objectivesEmergingCount;
    }

    public void setObjectivesEmergingCount(Integer objectivesEmergingCount) {
        this.objectivesEmergingCount = objectivesEmergingCount;
    }

    public Integer getObjectivesNotYetCount() {
        return objectivesNotYetCount;
    }

    public void setObjectivesNotYetCount(Integer objectivesNotYetCount) {
        this.objectivesNotYetCount = objectivesNotYetCount;
    }

    public Integer getThemesOnTrackCount() {
        return themesOnTrackCount;
    }

    public void setThemesOnTrackCount(Integer themesOnTrackCount) {
        this.themesOnTrackCount = themesOnTrackCount;
    }

    public Integer getThemesAtRiskCount() {
        return themesAtRiskCount;
    }

    public void setThemesAtRiskCount(Integer themesAtRiskCount) {
        this.themesAtRiskCount = themesAtRiskCount;
    }

    public Integer getThemesOffTrackCount() {
        return themesOffTrackCount;
    }

    public void setThemesOffTrackCount(Integer themesOffTrackCount) {
        this.themesOffTrackCount = themesOffTrackCount;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds blockers changes this
     * rollup directly. The list starts empty, so NON_NULL output writes it as an empty array
     * unless it is replaced.
     */
    public List<String> getTopBlockers() {
        return topBlockers;
    }

    /**
     * Accepts null, which replaces the default empty list and makes the field disappear from
     * NON_NULL output.
     */
    public void setTopBlockers(List<String> topBlockers) {
        this.topBlockers = topBlockers;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    /**
     * Stored as a plain string; no date format is imposed or parsed here.
     */
    public void setGeneratedAt(String generatedAt) {
        this.generatedAt = generatedAt;
    }
}
