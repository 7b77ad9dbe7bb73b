/*
 * Describes one team's velocity for the health score: team identity, three velocity figures, a
 * list of past sprint velocity entries, and the id and title of the current sprint. Unknown JSON
 * properties are ignored on deserialization, so input with extra fields still maps. The velocity
 * figures are primitive doubles, so a missing value reads as 0.0, while the list and strings read
 * as null.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * DTO for team velocity data in the health score.
 * 
 * <p>Contains one entry per team with historical average velocity,
 * current sprint velocity, and projected velocity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamVelocityDataDTO {

    /**
     * Team ID
     */
    private String teamId;

    /**
     * Team display name
     */
    private String teamName;

    /**
     * Historical average velocity
     */
    private double historicalAverageVelocity;

    /**
     * Current sprint velocity
     */
    private double currentSprintVelocity;

    /**
     * Projected velocity
     */
    private double projectedVelocity;

    /**
     * Historical sprint velocity entries
     */
    private List<SprintVelocityDTO> historicalSprints;

    /**
     * Current sprint ID
     */
    private String currentSprintId;

    /**
     * Current sprint title
     */
    private String currentSprintTitle;

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /**
     * Stored as given; this class does not derive it from historicalSprints, so the two can differ
     * if set separately.
     */
    public double getHistoricalAverageVelocity() {
        return historicalAverageVelocity;
    }

    public void setHistoricalAverageVelocity(double historicalAverageVelocity) {
        this.historicalAverageVelocity = historicalAverageVelocity;
    }

    public double getCurrentSprintVelocity() {
        return currentSprintVelocity;
    }

    public void setCurrentSprintVelocity(double currentSprintVelocity) {
        this.currentSprintVelocity = currentSprintVelocity;
    }

    /**
     * Set independently of the other two velocities; no projection formula lives here.
     */
    public double getProjectedVelocity() {
        return projectedVelocity;
    }

    public void setProjectedVelocity(double projectedVelocity) {
        this.projectedVelocity = projectedVelocity;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<SprintVelocityDTO> getHistoricalSprints() {
        return historicalSprints;
    }

    public void setHistoricalSprints(List<SprintVelocityDTO> historicalSprints) {
        this.historicalSprints = historicalSprints;
    }

    /**
     * The current sprint id and title are separate fields, with no check that they belong to the
     * same sprint.
     */
    public String getCurrentSprintId() {
        return currentSprintId;
    }

    public void setCurrentSprintId(String currentSprintId) {
        this.currentSprintId = currentSprintId;
    }

    public String getCurrentSprintTitle() {
        return currentSprintTitle;
    }

    public void setCurrentSprintTitle(String currentSprintTitle) {
        this.currentSprintTitle = currentSprintTitle;
    }
}
