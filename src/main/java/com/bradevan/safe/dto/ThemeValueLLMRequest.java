/*
 * Holds the input assembled for a language-model call about a strategic theme's value, and Jackson
 * turns it into JSON through its getters and setters. The class-level NON_NULL rule drops any
 * field left null. The list and map fields start empty, and their setters swap a null argument for
 * a fresh empty collection, so those keys always appear, possibly as [] or {}.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payload sent to the LLM for a Strategic Theme value statement: the
 * lifecycle state and directive, the parent portfolio, the business intent,
 * time context, strategic themes, objective value signals, a pre-computed
 * rollup, the value rules and a map of evidence references.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeValueLLMRequest {

    private String lifecycleState;
    private String lifecycleDirective;

    /**
     * Reuses the nested reference type declared in PortfolioValueLLMRequest. It stays out of the
     * JSON until it is set.
     */
    private PortfolioValueLLMRequest.PortfolioRef portfolio;

    private ObjectiveBusinessIntent objectiveBusinessIntent;
    /**
     * Has no default, and its setter stores null as given, so unlike the other collections it is
     * left out of the JSON until a map is supplied.
     */
    private Map<String, Object> timeContext;
    private List<StrategicThemeSummary> strategicThemes = new ArrayList<>();
    private List<ObjectiveValueSignal> objectives = new ArrayList<>();
    private PortfolioRollup rollup;
    private String valueRules;
    /**
     * The getter returns this live map, so entries a caller adds through it become part of the
     * request.
     */
    private Map<String, Object> evidenceRefs = new HashMap<>();

    public ThemeValueLLMRequest() {}

    public String getLifecycleState() { return lifecycleState; }
    public void setLifecycleState(String lifecycleState) { this.lifecycleState = lifecycleState; }
    public String getLifecycleDirective() { return lifecycleDirective; }
    public void setLifecycleDirective(String lifecycleDirective) {
        this.lifecycleDirective = lifecycleDirective;
    }
    public PortfolioValueLLMRequest.PortfolioRef getPortfolio() { return portfolio; }
    public void setPortfolio(PortfolioValueLLMRequest.PortfolioRef portfolio) {
        this.portfolio = portfolio;
    }
    /**
     * The getter and setter are named businessIntent while the field is objectiveBusinessIntent.
     * Under Jackson's default rules the private field is not picked up on its own, so the JSON key
     * comes from the accessors and reads businessIntent.
     */
    public ObjectiveBusinessIntent getBusinessIntent() { return objectiveBusinessIntent; }
    public void setBusinessIntent(ObjectiveBusinessIntent objectiveBusinessIntent) {
        this.objectiveBusinessIntent = objectiveBusinessIntent;
    }
    public Map<String, Object> getTimeContext() { return timeContext; }
    public void setTimeContext(Map<String, Object> timeContext) { this.timeContext = timeContext; }
    public List<StrategicThemeSummary> getStrategicThemes() { return strategicThemes; }
    public void setStrategicThemes(List<StrategicThemeSummary> strategicThemes) {
        this.strategicThemes = strategicThemes != null ? strategicThemes : new ArrayList<>();
    }
    public List<ObjectiveValueSignal> getObjectives() { return objectives; }
    public void setObjectives(List<ObjectiveValueSignal> objectives) {
        this.objectives = objectives != null ? objectives : new ArrayList<>();
    }
    public PortfolioRollup getRollup() { return rollup; }
    public void setRollup(PortfolioRollup rollup) { this.rollup = rollup; }
    public String getValueRules() { return valueRules; }
    public void setValueRules(String valueRules) { this.valueRules = valueRules; }
    public Map<String, Object> getEvidenceRefs() { return evidenceRefs; }
    public void setEvidenceRefs(Map<String, Object> evidenceRefs) {
        this.evidenceRefs = evidenceRefs != null ? evidenceRefs : new HashMap<>();
    }
}
