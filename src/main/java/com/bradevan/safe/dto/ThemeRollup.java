/*
 * Holds aggregate figures for a theme: an overall completion value, three objective counts, a list
 * of top blockers, and a generation time kept as a string.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeRollup {
  /**
   * All the numeric fields are boxed, so a figure that was not computed stays null and is left out
   * of the JSON rather than read as zero; nothing here checks that the three counts add up to any
   * total.
   */
  private Double overallValueCompletion;
  private Integer objectivesDeliveredCount;
  private Integer objectivesEmergingCount;
  private Integer objectivesNotYetCount;
  /**
   * The list starts empty and setTopBlockers turns null into a new empty list, so this field is
   * always serialized, at least as [].
   */
  private List<String> topBlockers = new ArrayList<>();
  private String generatedAt;

  public Double getOverallValueCompletion() {
    return overallValueCompletion;
  }

  public void setOverallValueCompletion(Double overallValueCompletion) {
    this.overallValueCompletion = overallValueCompletion;
  }

  public Integer getObjectivesDeliveredCount() {
    return objectivesDeliveredCount;
  }

  public void setObjectivesDeliveredCount(Integer objectivesDeliveredCount) {
    this.objectivesDeliveredCount = objectivesDeliveredCount;
  }

  public Integer getObjectivesEmergingCount() {
    return objectivesEmergingCount;
  }

  public void setObjectivesEmergingCount(Integer objectivesEmergingCount) {
    this.objectivesEmergingCount = objectivesEmergingCount;
  }

  public Integer getObjectivesNotYetCount() {
    return objectivesNotYetCount;
  }

  public void setObjectivesNotYetCount(Integer objectivesNotYetCount) {
    this.objectivesNotYetCount = objectivesNotYetCount;
  }

  public List<String> getTopBlockers() {
    return topBlockers;
  }

  public void setTopBlockers(List<String> topBlockers) {
    this.topBlockers = topBlockers != null ? topBlockers : new ArrayList<>();
  }

  public String getGeneratedAt() {
    return generatedAt;
  }

  public void setGeneratedAt(String generatedAt) {
    this.generatedAt = generatedAt;
  }
}
