/*
 * Holds the stated intent for a theme: one north-star string and two string lists that are kept
 * non-null.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeIntent {
  private String northStar;
  /**
   * Both lists start empty, and their setters replace a null argument with a new empty list, so
   * callers can iterate them without a null check. For the same reason NON_NULL does not drop
   * them, and an empty list is written as [].
   */
  private List<String> successDefinition = new ArrayList<>();
  private List<String> strategicHypotheses = new ArrayList<>();

  public String getNorthStar() {
    return northStar;
  }

  public void setNorthStar(String northStar) {
    this.northStar = northStar;
  }

  public List<String> getSuccessDefinition() {
    return successDefinition;
  }

  public void setSuccessDefinition(List<String> successDefinition) {
    this.successDefinition = successDefinition != null ? successDefinition : new ArrayList<>();
  }

  public List<String> getStrategicHypotheses() {
    return strategicHypotheses;
  }

  public void setStrategicHypotheses(List<String> strategicHypotheses) {
    this.strategicHypotheses = strategicHypotheses != null ? strategicHypotheses : new ArrayList<>();
  }
}
