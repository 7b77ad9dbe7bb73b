/*
 * Holds one objective's identity, teams, status, business-value figures and counts, and ignores
 * unknown JSON keys. Most members are plain stored values. The exceptions are the team and group
 * accessors: team is kept in step with the team list, and the single-group accessors read and
 * replace groupNames. No figure here is computed from another; for example, linkedFeaturesCount is
 * stored apart from the linkedFeatures list.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectiveDataDTO {
    private String objectiveId;
    private String objectiveKey;
    private String objectiveTitle;
    private List<String> teams; // Team names
    private String team; // Team names joined with ", "
    private String status;
    private double completionPct;
    private double bvPlan;
    private double bvActual;
    private double bvDelivered;
    private double bvAchievementPct;
    /**
     * This count is set on its own, and nothing keeps it equal to linkedFeatures.size().
     */
    private int linkedFeaturesCount;
    private String dependencyStatus;
    private int risksCount;
    private boolean hasUnplannedItems;
    private List<String> groupNames = new ArrayList<>(); // Group names (can be multiple)
    private double plannedValue;
    private double actualValue;
    private List<String> linkedFeatures = new ArrayList<>();

    // Getters and setters
    public String getObjectiveId() { return objectiveId; }
    public void setObjectiveId(String objectiveId) { this.objectiveId = objectiveId; }
    public String getObjectiveKey() { return objectiveKey; }
    public void setObjectiveKey(String objectiveKey) { this.objectiveKey = objectiveKey; }
    public String getObjectiveTitle() { return objectiveTitle; }
    public void setObjectiveTitle(String objectiveTitle) { this.objectiveTitle = objectiveTitle; }
    
    /**
     * Returns a new empty list when teams is null. That list is not stored, so anything added to
     * it is lost.
     */
    public List<String> getTeams() { return teams != null ? teams : new ArrayList<>(); }
    /**
     * Overwrites team each time, so the later of setTeam and setTeams decides what getTeam
     * returns. For example, ["A","B"] gives "A, B", while null or an empty list clears team.
     */
    public void setTeams(List<String> teams) { 
        this.teams = teams; 
        // Keep the joined team string in sync with the list
        if (teams != null && !teams.isEmpty()) {
            this.team = String.join(", ", teams);
        } else {
            this.team = null;
        }
    }
    
    /**
     * Calling setTeam(null) after setTeams(["A","B"]) still makes this return "A, B", because it
     * falls back to joining the list.
     */
    public String getTeam() { 
        // Explicit team wins; otherwise join the team list
        if (team != null) return team;
        if (teams != null && !teams.isEmpty()) {
            return String.join(", ", teams);
        }
        return null;
    }
    /**
     * Leaves the teams list untouched, so after this call team and teams can describe different
     * teams.
     */
    public void setTeam(String team) { 
        this.team = team; 
    }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public double getCompletionPct() { return completionPct; }
    public void setCompletionPct(double completionPct) { this.completionPct = completionPct; }
    public double getBvPlan() { return bvPlan; }
    public void setBvPlan(double bvPlan) { this.bvPlan = bvPlan; }
    public double getBvActual() { return bvActual; }
    public void setBvActual(double bvActual) { this.bvActual = bvActual; }
    public double getBvDelivered() { return bvDelivered; }
    public void setBvDelivered(double bvDelivered) { this.bvDelivered = bvDelivered; }
    public double getBvAchievementPct() { return bvAchievementPct; }
    public void setBvAchievementPct(double bvAchievementPct) { this.bvAchievementPct = bvAchievementPct; }
    public int getLinkedFeaturesCount() { return linkedFeaturesCount; }
    public void setLinkedFeaturesCount(int linkedFeaturesCount) { this.linkedFeaturesCount = linkedFeaturesCount; }
    public String getDependencyStatus() { return dependencyStatus; }
    public void setDependencyStatus(String dependencyStatus) { this.dependencyStatus = dependencyStatus; }
    public int getRisksCount() { return risksCount; }
    public void setRisksCount(int risksCount) { this.risksCount = risksCount; }
    /**
     * Jackson drops the "is" prefix, so this property appears as "hasUnplannedItems".
     */
    public boolean isHasUnplannedItems() { return hasUnplannedItems; }
    public void setHasUnplannedItems(boolean hasUnplannedItems) { this.hasUnplannedItems = hasUnplannedItems; }
    
    /**
     * Returns the live list, so changes to it affect getGroupName. Passing null to the setter
     * makes getGroupName return null.
     */
    public List<String> getGroupNames() { return groupNames; }
    public void setGroupNames(List<String> groupNames) { this.groupNames = groupNames; }
    // Single-group view: first group name
    public String getGroupName() { return groupNames != null && !groupNames.isEmpty() ? groupNames.get(0) : null; }
    /**
     * Replaces the whole list with a new list holding only this name, which discards any earlier
     * names. A null argument leaves an empty list rather than null.
     */
    public void setGroupName(String groupName) { 
        if (groupName != null) {
            this.groupNames = new ArrayList<>();
            this.groupNames.add(groupName);
        } else {
            this.groupNames = new ArrayList<>();
        }
    }
    
    public double getPlannedValue() { return plannedValue; }
    public void setPlannedValue(double plannedValue) { this.plannedValue = plannedValue; }
    public double getActualValue() { return actualValue; }
    public void setActualValue(double actualValue) { this.actualValue = actualValue; }
    
    public List<String> getLinkedFeatures() { return linkedFeatures; }
    public void setLinkedFeatures(List<String> linkedFeatures) { this.linkedFeatures = linkedFeatures; }
}
