/*
 * Holds one team's health figures as a flat, mutable bean of getters and setters with no logic of
 * its own. Unknown JSON properties are skipped on deserialization, so extra keys in an incoming
 * payload do not cause a failure. The numeric fields are primitives, so any value missing from the
 * input reads as 0 rather than null. There is no inclusion rule, so under Jackson's default
 * settings every field is written out, including zeros and a null list.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * With ignoreUnknown, a misspelled or renamed key is dropped silently instead of raising an error,
 * so the matching field here is left at 0 or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamsHealthDataDTO {

  private String name;
  /**
   * Stored as a double, so fractional scores survive; an absent value becomes 0.0 and cannot be
   * told apart from a real zero score.
   */
  private double healthScore;
  private String healthIndicator;
  private double avgVote;
  private double loadPercentage;
  /**
   * The feature fields are int counts, while the completion percentages beside them are doubles;
   * nothing here checks that the planned count stays within the total.
   */
  private int featuresPlanned;
  private int featuresCountTotal;
  private double plannedCompletionPct;
  private double totalCompletionPct;
  /**
   * Each point total is set on its own; nothing here ties plannedDonePoints to plannedTotalPoints
   * or works out the completion percentages from them.
   */
  private double plannedTotalPoints;
  private double plannedDonePoints;
  private double unplannedOpenPoints;
  private int dependenciesInCount;
  private int dependenciesOutCount;
  private int risksCount;
  /**
   * This is the only collection field and it starts out unset, so getTopConcerns returns null
   * until a list is supplied; the getter returns the stored list itself, so changes made through
   * it change this object.
   */
  private List<String> topConcerns;
  /**
   * This is a single string rather than a list like topConcerns, so any joining or splitting of
   * names happens outside this class.
   */
  private String topPartnerTeams;
  private double backlogRatio;
  private int plannedStoriesCount;
  private int unplannedStoriesCount;
  private String color;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getHealthScore() {
    return healthScore;
  }

  public void setHealthScore(double healthScore) {
    this.healthScore = healthScore;
  }

  public String getHealthIndicator() {
    return healthIndicator;
  }

  public void setHealthIndicator(String healthIndicator) {
    this.healthIndicator = healthIndicator;
  }

  public double getAvgVote() {
    return avgVote;
  }

  public void setAvgVote(double avgVote) {
    this.avgVote = avgVote;
  }

  public double getLoadPercentage() {
    return loadPercentage;
  }

  public void setLoadPercentage(double loadPercentage) {
    this.loadPercentage = loadPercentage;
  }

  public int getFeaturesPlanned() {
    return featuresPlanned;
  }

  public void setFeaturesPlanned(int featuresPlanned) {
    this.featuresPlanned = featuresPlanned;
  }

  public int getFeaturesCountTotal() {
    return featuresCountTotal;
  }

  public void setFeaturesCountTotal(int featuresCountTotal) {
    this.featuresCountTotal = featuresCountTotal;
  }

  public double getPlannedCompletionPct() {
    return plannedCompletionPct;
  }

  public void setPlannedCompletionPct(double plannedCompletionPct) {
    this.plannedCompletionPct = plannedCompletionPct;
  }

  public double getTotalCompletionPct() {
    return totalCompletionPct;
  }

  public void setTotalCompletionPct(double totalCompletionPct) {
    this.totalCompletionPct = totalCompletionPct;
  }

  public double getPlannedTotalPoints() {
    return plannedTotalPoints;
  }

  public void setPlannedTotalPoints(double plannedTotalPoints) {
    this.plannedTotalPoints = plannedTotalPoints;
  }

  public double getPlannedDonePoints() {
    return plannedDonePoints;
  }

  public void setPlannedDonePoints(double plannedDonePoints) {
    this.plannedDonePoints = plannedDonePoints;
  }

  public double getUnplannedOpenPoints() {
    return unplannedOpenPoints;
  }

  public void setUnplannedOpenPoints(double unplannedOpenPoints) {
    this.unplannedOpenPoints = unplannedOpenPoints;
  }

  public int getDependenciesInCount() {
    return dependenciesInCount;
  }

  public void setDependenciesInCount(int dependenciesInCount) {
    this.dependenciesInCount = dependenciesInCount;
  }

  public int getDependenciesOutCount() {
    return dependenciesOutCount;
  }

  public void setDependenciesOutCount(int dependenciesOutCount) {
    this.dependenciesOutCount = dependenciesOutCount;
  }

  public int getRisksCount() {
    return risksCount;
  }

  public void setRisksCount(int risksCount) {
    this.risksCount = risksCount;
  }

  public List<String> getTopConcerns() {
    return topConcerns;
  }

  public void setTopConcerns(List<String> topConcerns) {
    this.topConcerns = topConcerns;
  }

  public String getTopPartnerTeams() {
    return topPartnerTeams;
  }

  public void setTopPartnerTeams(String topPartnerTeams) {
    this.topPartnerTeams = topPartnerTeams;
  }

  public double getBacklogRatio() {
    return backlogRatio;
  }

  public void setBacklogRatio(double backlogRatio) {
    this.backlogRatio = backlogRatio;
  }

  public int getPlannedStoriesCount() {
    return plannedStoriesCount;
  }

  public void setPlannedStoriesCount(int plannedStoriesCount) {
    this.plannedStoriesCount = plannedStoriesCount;
  }

  public int getUnplannedStoriesCount() {
    return unplannedStoriesCount;
  }

  public void setUnplannedStoriesCount(int unplannedStoriesCount) {
    this.unplannedStoriesCount = unplannedStoriesCount;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }
}
