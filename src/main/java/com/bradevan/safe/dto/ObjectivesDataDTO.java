/*
 * Holds totals for a set of objectives next to the per-objective rows, and ignores unknown JSON
 * keys. Every number is stored exactly as set. Neither total nor the per-status counts are derived
 * from objectivesList.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectivesDataDTO {
    private int total;
    /**
     * Maps a status string to its count, and stays null until it is set.
     */
    private Map<String, Integer> byStatus;
    private BVSummaryDTO bvSummary;
    private List<ObjectiveDataDTO> objectivesList;
    /**
     * These are two stored counts, and nothing checks that the achieved count stays at or below
     * the total.
     */
    private int totalTeamObjectives;
    private int teamObjectivesAchieved;

    public int getTotal(){ return total; }
    public void setTotal(int total){ this.total=total; }
    public Map<String, Integer> getByStatus(){ return byStatus; }
    public void setByStatus(Map<String, Integer> byStatus){ this.byStatus=byStatus; }
    public BVSummaryDTO getBvSummary(){ return bvSummary; }
    public void setBvSummary(BVSummaryDTO bvSummary){ this.bvSummary=bvSummary; }
    public List<ObjectiveDataDTO> getObjectivesList(){ return objectivesList; }
    public void setObjectivesList(List<ObjectiveDataDTO> objectivesList){ this.objectivesList=objectivesList; }
    
    public int getTotalTeamObjectives(){ return totalTeamObjectives; }
    public void setTotalTeamObjectives(int totalTeamObjectives){ this.totalTeamObjectives=totalTeamObjectives; }
    public int getTeamObjectivesAchieved(){ return teamObjectivesAchieved; }
    public void setTeamObjectivesAchieved(int teamObjectivesAchieved){ this.teamObjectivesAchieved=teamObjectivesAchieved; }
}
