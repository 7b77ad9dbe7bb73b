/*
 * Groups a board's four health sections, each held in its own DTO: capacity, risk, dependency and
 * sprint-one readiness. JSON properties with no matching field are ignored when reading.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Breakdown of health metrics for a board.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HealthScoreBreakdownDTO {
    
    /**
     * Each section is null until set. This class only holds them and computes no score from them.
     */
    private CapacityHealthDTO capacityHealth;
    private RiskHealthDTO riskHealth;
    private DependencyHealthDTO dependencyHealth;
    private SprintOneReadinessDTO sprintOneReadiness;
    
    public CapacityHealthDTO getCapacityHealth() {
        return capacityHealth;
    }
    
    public void setCapacityHealth(CapacityHealthDTO capacityHealth) {
        this.capacityHealth = capacityHealth;
    }
    
    public RiskHealthDTO getRiskHealth() {
        return riskHealth;
    }
    
    public void setRiskHealth(RiskHealthDTO riskHealth) {
        this.riskHealth = riskHealth;
    }
    
    public DependencyHealthDTO getDependencyHealth() {
        return dependencyHealth;
    }
    
    public void setDependencyHealth(DependencyHealthDTO dependencyHealth) {
        this.dependencyHealth = dependencyHealth;
    }
    
    public SprintOneReadinessDTO getSprintOneReadiness() {
        return sprintOneReadiness;
    }
    
    public void setSprintOneReadiness(SprintOneReadinessDTO sprintOneReadiness) {
        this.sprintOneReadiness = sprintOneReadiness;
    }
}
