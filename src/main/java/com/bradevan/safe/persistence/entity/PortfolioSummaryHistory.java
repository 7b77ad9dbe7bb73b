/*
 * Keeps one generated summary for a portfolio as a MongoDB document. It holds the portfolio id as
 * a plain string, the full summary and child rollup as open key-value maps, the prompt text and
 * generation time, and a few labels and numbers as separate top-level fields. There is no logic
 * here. Each setter stores the given object reference as is, so a map the caller changes after
 * setSummaryData or setRollupData also changes what this entity holds.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.Map;

public class PortfolioSummaryHistory extends BaseEntity {
    
    private String portfolioId;          // Reference to Portfolio
    private String summaryType;
    private Map<String, Object> summaryData;  // Full structured summary
    private Map<String, Object> rollupData;   // Child boards rollup data
    private String userPrompt;
    private Date generatedAt;
    
    /**
     * Stored as their own fields, outside summaryData, so they can be read without walking that
     * map.
     */
    private String quarterLabel;
    private String healthLabel;
    private String pacingLabel;
    /**
     * Boxed types, so null marks a value that was never set, as distinct from 0.
     */
    private Double completionPercent;
    private Integer tokensUsed;
    
    public String getPortfolioId() {
        return portfolioId;
    }
    
    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }
    
    public String getSummaryType() {
        return summaryType;
    }
    
    public void setSummaryType(String summaryType) {
        this.summaryType = summaryType;
    }
    
    public Map<String, Object> getSummaryData() {
        return summaryData;
    }
    
    public void setSummaryData(Map<String, Object> summaryData) {
        this.summaryData = summaryData;
    }
    
    public Map<String, Object> getRollupData() {
        return rollupData;
    }
    
    public void setRollupData(Map<String, Object> rollupData) {
        this.rollupData = rollupData;
    }
    
    public String getUserPrompt() {
        return userPrompt;
    }
    
    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }
    
    public Date getGeneratedAt() {
        return generatedAt;
    }
    
    public void setGeneratedAt(Date generatedAt) {
        this.generatedAt = generatedAt;
    }
    
    public String getQuarterLabel() {
        return quarterLabel;
    }
    
    public void setQuarterLabel(String quarterLabel) {
        this.quarterLabel = quarterLabel;
    }
    
    public String getHealthLabel() {
        return healthLabel;
    }
    
    public void setHealthLabel(String healthLabel) {
        this.healthLabel = healthLabel;
    }
    
    public String getPacingLabel() {
        return pacingLabel;
    }
    
    public void setPacingLabel(String pacingLabel) {
        this.pacingLabel = pacingLabel;
    }
    
    public Double getCompletionPercent() {
        return completionPercent;
    }
    
    public void setCompletionPercent(Double completionPercent) {
        this.completionPercent = completionPercent;
    }
    
    public Integer getTokensUsed() {
        return tokensUsed;
    }
    
    public void setTokensUsed(Integer tokensUsed) {
        this.tokensUsed = tokensUsed;
    }
}
