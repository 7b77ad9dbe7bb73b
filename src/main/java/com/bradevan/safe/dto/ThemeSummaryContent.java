/*
 * Models the structured body of a theme summary and maps snake_case JSON keys onto Java fields.
 * The text sections are plain strings, the quarter snapshot and the next-quarter outlook are open
 * maps, the value and attention sections are typed item lists, and tags carries labels. Null
 * fields are omitted on output, but the three lists are kept non-null, so they appear as [] when
 * empty.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeSummaryContent {
  @JsonProperty("business_intent_interpretation")
  private String businessIntentInterpretation;
  @JsonProperty("executive_summary")
  private String executiveSummary;
  /**
   * quarterSnapshot and nextQuarterOutlook are untyped maps, so any keys pass through unchecked,
   * and readers must handle entries that are missing or of an unexpected type.
   */
  @JsonProperty("quarter_snapshot")
  private Map<String, Object> quarterSnapshot;
  @JsonProperty("value_delivered")
  private List<ThemeValueDeliveredItem> valueDelivered = new ArrayList<>();
  @JsonProperty("value_remaining")
  private List<ThemeValueRemainingItem> valueRemaining = new ArrayList<>();
  @JsonProperty("leadership_attention")
  private List<ThemeLeadershipAttentionItem> leadershipAttention = new ArrayList<>();
  @JsonProperty("next_quarter_outlook")
  private Map<String, Object> nextQuarterOutlook;
  @JsonProperty("tags")
  private ThemeTags tags;

  public String getBusinessIntentInterpretation() {
    return businessIntentInterpretation;
  }

  public void setBusinessIntentInterpretation(String value) {
    this.businessIntentInterpretation = value;
  }

  public String getExecutiveSummary() {
    return executiveSummary;
  }

  public void setExecutiveSummary(String value) {
    this.executiveSummary = value;
  }

  public Map<String, Object> getQuarterSnapshot() {
    return quarterSnapshot;
  }

  public void setQuarterSnapshot(Map<String, Object> value) {
    this.quarterSnapshot = value;
  }

  public List<ThemeValueDeliveredItem> getValueDelivered() {
    return valueDelivered;
  }

  public void setValueDelivered(List<ThemeValueDeliveredItem> value) {
    this.valueDelivered = value != null ? value : new ArrayList<>();
  }

  public List<ThemeValueRemainingItem> getValueRemaining() {
    return valueRemaining;
  }

  public void setValueRemaining(List<ThemeValueRemainingItem> value) {
    this.valueRemaining = value != null ? value : new ArrayList<>();
  }

  public List<ThemeLeadershipAttentionItem> getLeadershipAttention() {
    return leadershipAttention;
  }

  public void setLeadershipAttention(List<ThemeLeadershipAttentionItem> value) {
    this.leadershipAttention = value != null ? value : new ArrayList<>();
  }

  public Map<String, Object> getNextQuarterOutlook() {
    return nextQuarterOutlook;
  }

  public void setNextQuarterOutlook(Map<String, Object> value) {
    this.nextQuarterOutlook = value;
  }

  public ThemeTags getTags() {
    return tags;
  }

  public void setTags(ThemeTags value) {
    this.tags = value;
  }
}
