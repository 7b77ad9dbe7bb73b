/*
 * Gathers platform-wide figures into one object. It holds long totals for boards, ALM connections,
 * OKRs and backlog items, plus company counts by state, a license count and an average adoption
 * rate. It also holds three lists of per-entry data for industry distribution, feature adoption
 * and platform growth. The lists start empty and can be filled in place through their getters or
 * swapped out through the setters.
 */
package com.bradevan.safe.dto;

import java.util.ArrayList;
import java.util.List;

public class GlobalAnalyticsDTO extends BaseDTO{

    /**
     * Each total is a primitive long that defaults to 0 when never set.
     */
    private long totalProgramBoards;
    private long totalALMConnections;
    private long totalOKRs;
    private long totalBacklogItems;
    
    /**
     * Three separate counters; nothing here makes them add up to any total.
     */
    private long activeCompanies;
    private long atRiskCompanies;
    private long inactiveCompanies;
    private long totalLicenseCount;
    /**
     * A plain double whose scale this class does not fix; each FeatureAdoptionDataDTO in
     * featureAdoption carries its own adoptionRate.
     */
    private double averageAdoptionRate;
    /**
     * The lists start empty so a caller can add to them through the getter without checking for
     * null first.
     */
    private List<IndustryDataDTO> industryDistribution = new ArrayList<>();
    private List<FeatureAdoptionDataDTO> featureAdoption = new ArrayList<>();
    private List<PlatformGrowthDataDTO> platformGrowth = new ArrayList<>();
    public long getTotalProgramBoards() {
        return totalProgramBoards;
    }
    public void setTotalProgramBoards(long totalProgramBoards) {
        this.totalProgramBoards = totalProgramBoards;
    }
    public long getTotalALMConnections() {
        return totalALMConnections;
    }
    public void setTotalALMConnections(long totalALMConnections) {
        this.totalALMConnections = totalALMConnections;
    }
    public long getTotalOKRs() {
        return totalOKRs;
    }
    public void setTotalOKRs(long totalOKRs) {
        this.totalOKRs = totalOKRs;
    }
    public long getTotalBacklogItems() {
        return totalBacklogItems;
    }
    public void setTotalBacklogItems(long totalBacklogItems) {
        this.totalBacklogItems = totalBacklogItems;
    }
    public long getActiveCompanies() {
        return activeCompanies;
    }
    public void setActiveCompanies(long activeCompanies) {
        this.activeCompanies = activeCompanies;
    }
    public long getAtRiskCompanies() {
        return atRiskCompanies;
    }
    public void setAtRiskCompanies(long atRiskCompanies) {
        this.atRiskCompanies = atRiskCompanies;
    }
    public long getInactiveCompanies() {
        return inactiveCompanies;
    }
    public void setInactiveCompanies(long inactiveCompanies) {
        this.inactiveCompanies = inactiveCompanies;
    }
    public long getTotalLicenseCount() {
        return totalLicenseCount;
    }
    public void setTotalLicenseCount(long totalLicenseCount) {
        this.totalLicenseCount = totalLicenseCount;
    }
    public double getAverageAdoptionRate() {
        return averageAdoptionRate;
    }
    public void setAverageAdoptionRate(double averageAdoptionRate) {
        this.averageAdoptionRate = averageAdoptionRate;
    }
    /**
     * Returns the live list, so adding to it changes this object directly.
     */
    public List<IndustryDataDTO> getIndustryDistribution() {
        return industryDistribution;
    }
    public void setIndustryDistribution(List<IndustryDataDTO> industryDistribution) {
        this.industryDistribution = industryDistribution;
    }
    public List<FeatureAdoptionDataDTO> getFeatureAdoption() {
        return featureAdoption;
    }
    public void setFeatureAdoption(List<FeatureAdoptionDataDTO> featureAdoption) {
        this.featureAdoption = featureAdoption;
    }
    public List<PlatformGrowthDataDTO> getPlatformGrowth() {
        return platformGrowth;
    }
    public void setPlatformGrowth(List<PlatformGrowthDataDTO> platformGrowth) {
        this.platformGrowth = platformGrowth;
    }
    
}
