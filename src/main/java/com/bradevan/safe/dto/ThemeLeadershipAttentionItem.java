/*
 * Represents one item flagged for leadership in a theme summary, with the reason, a recommended
 * action and an urgency, all held as free strings.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeLeadershipAttentionItem {
  private String item;
  private String why;
  /**
   * Maps this field to the snake_case key recommended_action; the other fields use their own
   * names, and urgency is not limited to any fixed set of values here.
   */
  @JsonProperty("recommended_action")
  private String recommendedAction;
  private String urgency;

  public String getItem() {
    return item;
  }

  public void setItem(String item) {
    this.item = item;
  }

  public String getWhy() {
    return why;
  }

  public void setWhy(String why) {
    this.why = why;
  }

  public String getRecommendedAction() {
    return recommendedAction;
  }

  public void setRecommendedAction(String recommendedAction) {
    this.recommendedAction = recommendedAction;
  }

  public String getUrgency() {
    return urgency;
  }

  public void setUrgency(String urgency) {
    this.urgency = urgency;
  }
}
