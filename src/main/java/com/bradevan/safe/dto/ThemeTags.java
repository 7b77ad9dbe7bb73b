/*
 * Holds the labels attached to a theme summary under snake_case JSON keys: a portfolio health
 * label, a quarter pacing label and an attention flag.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeTags {
  @JsonProperty("portfolio_health_label")
  private String portfolioHealthLabel;
  @JsonProperty("quarter_pacing_label")
  private String quarterPacingLabel;
  /**
   * Uses Boolean rather than boolean, so the field can be true, false or null when unset, and a
   * null value is left out of the JSON.
   */
  @JsonProperty("attention_required")
  private Boolean attentionRequired;

  public String getPortfolioHealthLabel() {
    return portfolioHealthLabel;
  }

  public void setPortfolioHealthLabel(String portfolioHealthLabel) {
    this.portfolioHealthLabel = portfolioHealthLabel;
  }

  public String getQuarterPacingLabel() {
    return quarterPacingLabel;
  }

  public void setQuarterPacingLabel(String quarterPacingLabel) {
    this.quarterPacingLabel = quarterPacingLabel;
  }

  public Boolean getAttentionRequired() {
    return attentionRequired;
  }

  public void setAttentionRequired(Boolean attentionRequired) {
    this.attentionRequired = attentionRequired;
  }
}
