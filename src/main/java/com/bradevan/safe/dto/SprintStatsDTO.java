package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * DTO for individual sprint statistics in the health score.
 * 
 * <p>Contains sprint metadata (dates, IP flag), feature/story completion counts,
 * story point completion, and capacity utilization metrics.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SprintStatsDTO {

    /**
     * Sprint iteration ID
     */
    private String sprintId;

    /**
     * Sprint/iteration display title
     */
    private String sprintTitle;

    /**
     * Sprint start date
     */
    private String startDate;

    /**
     * Sprint end date
     */
    private String endDate;

    /**
     * Whether this is an Innovation & Planning (IP) sprint
     */
    private boolean isIPSprint;

    /**
     * Whether the sprint is currently active
     */
    private boolean isActive;

    // --- Feature counts ---

    /**
     * Number of features in this sprint
     */
    private int features;

    /**
     * Number of completed features
     */
    private int featuresDone;

    // --- Story counts ---

    /**
     * Number of stories in this sprint
     */
    private int stories;

    /**
     * Number of completed stories
     */
    private int storiesDone;

    // --- Story points ---

    /**
     * Story points in this sprint
     */
    private double storyPoints;

    /**
     * Story points of completed items in this sprint
     */
    private double storyPointsDone;

    // --- Capacity and load ---

    /**
     * Sprint capacity
     */
    private double capacity;

    /**
     * Current load
     */
    private double load;

    /**
     * Committed load
     */
    private double committedLoad;

    /**
     * Unknown JSON fields are ignored. Missing numbers default to 0 and missing flags to false,
     * while the id, title and dates stay null.
     */
    public String getSprintId() {
        return sprintId;
    }

    public void setSprintId(String sprintId) {
        this.sprintId = sprintId;
    }

    public String getSprintTitle() {
        return sprintTitle;
    }

    public void setSprintTitle(String sprintTitle) {
        this.sprintTitle = sprintTitle;
    }

    /**
     * Dates are plain strings; no format is checked here.
     */
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Jackson names this property from the isIPSprint/setIPSprint accessors, not from the field,
     * so the JSON key is not "isIPSprint".
     */
    public boolean isIPSprint() {
        return isIPSprint;
    }

    public void setIPSprint(boolean IPSprint) {
        isIPSprint = IPSprint;
    }

    /**
     * Jackson reads this as the property "active". An "isActive" key would not bind here and would
     * be ignored.
     */
    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    /**
     * Nothing keeps featuresDone at or below features, or storiesDone at or below stories.
     */
    public int getFeaturesDone() {
        return featuresDone;
    }

    public void setFeaturesDone(int featuresDone) {
        this.featuresDone = featuresDone;
    }

    public int getStories() {
        return stories;
    }

    public void setStories(int stories) {
        this.stories = stories;
    }

    public int getStoriesDone() {
        return storiesDone;
    }

    public void setStoriesDone(int storiesDone) {
        this.storiesDone = storiesDone;
    }

    public double getStoryPoints() {
        return storyPoints;
    }

    public void setStoryPoints(double storyPoints) {
        this.storyPoints = storyPoints;
    }

    /**
     * No ratio is computed here. A storyPoints of 0 must be handled by whoever divides by it.
     */
    public double getStoryPointsDone() {
        return storyPointsDone;
    }

    public void setStoryPointsDone(double storyPointsDone) {
        this.storyPointsDone = storyPointsDone;
    }

    /**
     * Capacity, load and committedLoad are stored independently; nothing checks how load relates
     * to capacity.
     */
    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public double getLoad() {
        return load;
    }

    public void setLoad(double load) {
        this.load = load;
    }

    public double getCommittedLoad() {
        return committedLoad;
    }

    public void setCommittedLoad(double committedLoad) {
        this.committedLoad = committedLoad;
    }
}
