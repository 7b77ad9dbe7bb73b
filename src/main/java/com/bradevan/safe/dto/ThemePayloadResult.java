/*
 * Groups a raw payload map with its ThemeRollup and a portfolio id. Unlike the other theme classes
 * it has no Jackson inclusion rule, so under default settings its null fields are written out as
 * null.
 */
package com.bradevan.safe.dto;

import java.util.Map;

public class ThemePayloadResult {
  private Map<String, Object> payload;
  private ThemeRollup rollup;
  private String portfolioId;

  public Map<String, Object> getPayload() {
    return payload;
  }

  public void setPayload(Map<String, Object> payload) {
    this.payload = payload;
  }

  public ThemeRollup getRollup() {
    return rollup;
  }

  public void setRollup(ThemeRollup rollup) {
    this.rollup = rollup;
  }

  public String getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(String portfolioId) {
    this.portfolioId = portfolioId;
  }
}
