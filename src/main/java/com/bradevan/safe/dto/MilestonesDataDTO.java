/*
 * Holds milestone totals next to the list of milestones and ignores unknown JSON keys. The four
 * counts are independent ints, and nothing here derives them from the list or checks them against
 * its size.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MilestonesDataDTO {
    private int total;
    private int atRiskCount;
    private int criticalCount;
    private int completedCount;
    /**
     * Unlike many list fields in these classes, this one starts as null rather than empty, so
     * callers must check for null before iterating.
     */
    private List<MilestoneDataDTO> milestonesList;

    public int getTotal(){ return total; }
    public void setTotal(int total){ this.total=total; }
    public int getAtRiskCount(){ return atRiskCount; }
    public void setAtRiskCount(int atRiskCount){ this.atRiskCount=atRiskCount; }
    public int getCriticalCount(){ return criticalCount; }
    public void setCriticalCount(int criticalCount){ this.criticalCount=criticalCount; }
    public int getCompletedCount(){ return completedCount; }
    public void setCompletedCount(int completedCount){ this.completedCount=completedCount; }
    public List<MilestoneDataDTO> getMilestonesList(){ return milestonesList; }
    public void setMilestonesList(List<MilestoneDataDTO> milestonesList){ this.milestonesList=milestonesList; }
}
