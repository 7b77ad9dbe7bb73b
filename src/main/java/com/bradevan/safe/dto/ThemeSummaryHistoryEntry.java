/*
 * Describes one saved theme summary record: an id, the theme it belongs to, a summary type, the
 * summary and rollup as generic maps, and the generation time. It also keeps quarter, health and
 * pacing labels, a completion percent, the token count and the prompt as separate fields. Its
 * fields are the same as those of ThemeHistoryEntry.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeSummaryHistoryEntry {
  private String id;
  private String themeId;
  private String summaryType;
  /**
   * Generic maps hold whatever structure was stored, so nested values come back from Jackson as
   * maps, lists or scalars that the reader must cast.
   */
  private Map<String, Object> summaryData;
  private Map<String, Object> rollupData;
  /**
   * Stored as a Date, unlike the String generatedAt in ThemeRollup; how it appears in JSON depends
   * on the ObjectMapper's date settings.
   */
  private Date generatedAt;
  private String quarterLabel;
  private String healthLabel;
  private String pacingLabel;
  /**
   * These are boxed, so absent values stay null and are omitted from the output under NON_NULL.
   */
  private Double completionPercent;
  private Integer tokensUsed;
  private String userPrompt;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getThemeId() {
    return themeId;
  }

  public void setThemeId(String themeId) {
    this.themeId = themeId;
  }

  public String getSummaryType() {
    return summaryType;
  }

  public void setSummaryType(String summaryType) {
    this.summaryType = summaryType;
  }

  public Map<String, Object> getSummaryData() {
    return summaryData;
  }

  public void setSummaryData(Map<String, Object> summaryData) {
    this.summaryData = summaryData;
  }

  public Map<String, Object> getRollupData() {
    return rollupData;
  }

  public void setRollupData(Map<String, Object> rollupData) {
    this.rollupData = rollupData;
  }

  public Date getGeneratedAt() {
    return generatedAt;
  }

  public void setGeneratedAt(Date generatedAt) {
    this.generatedAt = generatedAt;
  }

  public String getQuarterLabel() {
    return quarterLabel;
  }

  public void setQuarterLabel(String quarterLabel) {
    this.quarterLabel = quarterLabel;
  }

  public String getHealthLabel() {
    return healthLabel;
  }

  public void setHealthLabel(String healthLabel) {
    this.healthLabel = healthLabel;
  }

  public String getPacingLabel() {
    return pacingLabel;
  }

  public void setPacingLabel(String pacingLabel) {
    this.pacingLabel = pacingLabel;
  }

  public Double getCompletionPercent() {
    return completionPercent;
  }

  public void setCompletionPercent(Double completionPercent) {
    this.completionPercent = completionPercent;
  }

  public Integer getTokensUsed() {
    return tokensUsed;
  }

  public void setTokensUsed(Integer tokensUsed) {
    this.tokensUsed = tokensUsed;
  }

  public String getUserPrompt() {
    return userPrompt;
  }

  public void setUserPrompt(String userPrompt) {
    this.userPrompt = userPrompt;
  }
}
