/*
 * Holds one north-star statement and two string lists. The lists start empty and are always
 * written as arrays, while a null northStar is left out of the JSON by NON_NULL. Unknown keys have
 * no annotation here, so how they are handled depends on the mapper's settings.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Objective-level business intent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectiveBusinessIntent {

    private String northStar;

    private List<String> successDefinition = new ArrayList<>();

    private List<String> strategicHypotheses = new ArrayList<>();

    public String getNorthStar() { return northStar; }
    public void setNorthStar(String northStar) { this.northStar = northStar; }
    public List<String> getSuccessDefinition() { return successDefinition; }
    public void setSuccessDefinition(List<String> successDefinition) { this.successDefinition = successDefinition; }
    public List<String> getStrategicHypotheses() { return strategicHypotheses; }
    public void setStrategicHypotheses(List<String> strategicHypotheses) { this.strategicHypotheses = strategicHypotheses; }
}
