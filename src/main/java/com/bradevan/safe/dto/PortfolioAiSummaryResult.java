/*
 * Bundles an LLM portfolio summary, a computed PortfolioRollup and a trace id into one result.
 * With NON_NULL inclusion, any of the three left unset is dropped from the JSON.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortfolioAiSummaryResult {

  private LLMPortfolioSummaryResponse summary;
  private PortfolioRollup rollup;
  /**
   * Plain string passed through as given; no format is checked here.
   */
  private String aiTraceId;

  public LLMPortfolioSummaryResponse getSummary() {
    return summary;
  }

  public void setSummary(LLMPortfolioSummaryResponse summary) {
    this.summary = summary;
  }

  public PortfolioRollup getRollup() {
    return rollup;
  }

  public void setRollup(PortfolioRollup rollup) {
    this.rollup = rollup;
  }

  public String getAiTraceId() {
    return aiTraceId;
  }

  public void setAiTraceId(String aiTraceId) {
    this.aiTraceId = aiTraceId;
  }
}
