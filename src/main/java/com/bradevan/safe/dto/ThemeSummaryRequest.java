/*
 * Carries a timeframe string and an optional ThemeIntent for a theme summary request, and leaves
 * either one out of the JSON when it is null.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeSummaryRequest {
  private String timeframe;
  private ThemeIntent themeIntent;

  public String getTimeframe() {
    return timeframe;
  }

  public void setTimeframe(String timeframe) {
    this.timeframe = timeframe;
  }

  public ThemeIntent getThemeIntent() {
    return themeIntent;
  }

  public void setThemeIntent(ThemeIntent themeIntent) {
    this.themeIntent = themeIntent;
  }
}
