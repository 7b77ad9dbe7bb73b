/*
 * Carries the timeframe for an AI theme summary request, and leaves it out of the JSON when it is
 * null.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeAiSummaryRequest {
  private String timeframe;

  public String getTimeframe() {
    return timeframe;
  }

  public void setTimeframe(String timeframe) {
    this.timeframe = timeframe;
  }
}
