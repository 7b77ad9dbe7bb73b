/*
 * A record of one generated summary for a theme within a portfolio. It keeps the structured
 * summary and rollup maps, the prompt used, when it was generated, descriptive labels, a
 * completion figure and a token count.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.Map;

public class ThemeSummaryHistory extends BaseEntity {

    private String themeId;
    private String portfolioId;
    private String summaryType;
    /**
     * The setters store the caller's map itself and the getters return it unchanged, so later
     * changes to that map show up in this record.
     */
    private Map<String, Object> summaryData;
    private Map<String, Object> rollupData;
    private String userPrompt;
    private Date generatedAt;
    private String quarterLabel;
    private String healthLabel;
    private String pacingLabel;
    /**
     * Boxed types let an absent value stay null, which is distinct from a recorded 0.
     */
    private Double completionPercent;
    private Integer tokensUsed;

    public String getThemeId() { return themeId; }
    public void setThemeId(String themeId) { this.themeId = themeId; }

    public String getPortfolioId() { return portfolioId; }
    public void setPortfolioId(String portfolioId) { this.portfolioId = portfolioId; }

    public String getSummaryType() { return summaryType; }
    public void setSummaryType(String summaryType) { this.summaryType = summaryType; }

    public Map<String, Object> getSummaryData() { return summaryData; }
    public void setSummaryData(Map<String, Object> summaryData) { this.summaryData = summaryData; }

    public Map<String, Object> getRollupData() { return rollupData; }
    public void setRollupData(Map<String, Object> rollupData) { this.rollupData = rollupData; }

    public String getUserPrompt() { return userPrompt; }
    public void setUserPrompt(String userPrompt) { this.userPrompt = userPrompt; }

    public Date getGeneratedAt() { return generatedAt; }
    public void setGeneratedAt(Date generatedAt) { this.generatedAt = generatedAt; }

    public String getQuarterLabel() { return quarterLabel; }
    public void setQuarterLabel(String quarterLabel) { this.quarterLabel = quarterLabel; }

    public String getHealthLabel() { return healthLabel; }
    public void setHealthLabel(String healthLabel) { this.healthLabel = healthLabel; }

    public String getPacingLabel() { return pacingLabel; }
    public void setPacingLabel(String pacingLabel) { this.pacingLabel = pacingLabel; }

    public Double getCompletionPercent() { return completionPercent; }
    public void setCompletionPercent(Double completionPercent) { this.completionPercent = completionPercent; }

    public Integer getTokensUsed() { return tokensUsed; }
    public void setTokensUsed(Integer tokensUsed) { this.tokensUsed = tokensUsed; }
}
