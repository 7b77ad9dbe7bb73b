/*
 * Carries a single timeframe string for a portfolio AI summary request; NON_NULL inclusion leaves
 * an unset timeframe out of the JSON.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortfolioAiSummaryRequest {

  private String timeframe;

  public String getTimeframe() {
    return timeframe;
  }

  public void setTimeframe(String timeframe) {
    this.timeframe = timeframe;
  }
}
