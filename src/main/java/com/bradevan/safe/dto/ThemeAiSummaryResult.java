/*
 * Bundles one AI theme summary for return: the generated content, its rollup figures, the prompt
 * that was sent, the token count and a trace id. Null fields are omitted when it is serialized.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeAiSummaryResult {
  private ThemeSummaryContent summary;
  private ThemeRollup rollup;
  private String summaryUserPrompt;
  /**
   * Uses Integer rather than int, so an unknown token count stays null and NON_NULL leaves it out
   * instead of showing 0.
   */
  private Integer summaryTokensUsed;
  private String aiTraceId;

  public ThemeSummaryContent getSummary() {
    return summary;
  }

  public void setSummary(ThemeSummaryContent summary) {
    this.summary = summary;
  }

  public ThemeRollup getRollup() {
    return rollup;
  }

  public void setRollup(ThemeRollup rollup) {
    this.rollup = rollup;
  }

  public String getSummaryUserPrompt() {
    return summaryUserPrompt;
  }

  public void setSummaryUserPrompt(String summaryUserPrompt) {
    this.summaryUserPrompt = summaryUserPrompt;
  }

  public Integer getSummaryTokensUsed() {
    return summaryTokensUsed;
  }

  public void setSummaryTokensUsed(Integer summaryTokensUsed) {
    this.summaryTokensUsed = summaryTokensUsed;
  }

  public String getAiTraceId() {
    return aiTraceId;
  }

  public void setAiTraceId(String aiTraceId) {
    this.aiTraceId = aiTraceId;
  }
}
