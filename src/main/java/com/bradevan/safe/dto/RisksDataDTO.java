package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * DTO for the risks section of the health score.
 * 
 * <p>Contains risk totals, level/mitigation distributions, and individual risk records.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RisksDataDTO {

    /**
     * Total number of risks
     */
    private int total;

    /**
     * Risk level counts
     */
    private Map<String, Integer> byLevel;

    /**
     * Mitigation status counts
     */
    private Map<String, Integer> byMitigation;

    /**
     * Individual risk records with details
     */
    private List<RiskDataDTO> risksList;

    /**
     * Total number of linked items across all risks
     */
    private Integer totalLinkedItems;

    /**
     * Count of open risks
     */
    private int openRiskCount;

    /**
     * Count of resolved risks
     */
    private int resolvedRiskCount;

    /**
     * Open risk level distribution
     */
    private Map<String, Integer> openByLevel;

    /**
     * Resolved risk level distribution
     */
    private Map<String, Integer> resolvedByLevel;

    /**
     * Unknown JSON fields are ignored. The int counts default to 0 when absent, but the maps, the
     * list and totalLinkedItems stay null, so readers must check for null.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Nothing ties the level counts to total. They may also omit levels that have no risks.
     */
    public Map<String, Integer> getByLevel() {
        return byLevel;
    }

    public void setByLevel(Map<String, Integer> byLevel) {
        this.byLevel = byLevel;
    }

    public Map<String, Integer> getByMitigation() {
        return byMitigation;
    }

    public void setByMitigation(Map<String, Integer> byMitigation) {
        this.byMitigation = byMitigation;
    }

    public List<RiskDataDTO> getRisksList() {
        return risksList;
    }

    public void setRisksList(List<RiskDataDTO> risksList) {
        this.risksList = risksList;
    }

    /**
     * Boxed, so an absent value (null) stays distinct from zero linked items.
     */
    public Integer getTotalLinkedItems() {
        return totalLinkedItems;
    }

    public void setTotalLinkedItems(Integer totalLinkedItems) {
        this.totalLinkedItems = totalLinkedItems;
    }

    /**
     * Nothing here requires that open and resolved counts add up to total.
     */
    public int getOpenRiskCount() {
        return openRiskCount;
    }

    public void setOpenRiskCount(int openRiskCount) {
        this.openRiskCount = openRiskCount;
    }

    public int getResolvedRiskCount() {
        return resolvedRiskCount;
    }

    public void setResolvedRiskCount(int resolvedRiskCount) {
        this.resolvedRiskCount = resolvedRiskCount;
    }

    public Map<String, Integer> getOpenByLevel() {
        return openByLevel;
    }

    public void setOpenByLevel(Map<String, Integer> openByLevel) {
        this.openByLevel = openByLevel;
    }

    public Map<String, Integer> getResolvedByLevel() {
        return resolvedByLevel;
    }

    public void setResolvedByLevel(Map<String, Integer> resolvedByLevel) {
        this.resolvedByLevel = resolvedByLevel;
    }
}
