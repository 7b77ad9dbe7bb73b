/*
 * Declares the builders of text prompts for reports, dependencies, collaboration boards, quick
 * edits, templates, risks and portfolio and theme intent and value summaries.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.DependencyPromptRequest;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.persistence.entity.AIAnalysisPrompt;

import java.util.List;
import java.util.Map;

public interface PromptTemplateService {
   String getPIPlanningReportPrompt(Map<String, String> placeholders, String templateFormat) throws Exception;
   String getEndOfIncrementReportPrompt(Map<String, String> placeholders, String templateFormat) throws Exception;
   String getDependencyPrompt(DependencyPromptRequest request) throws Exception;
   String getCollabBoardPrompt(Map<String, Object> data, String boardTitle, String boardType, String boardDescription, String promptType, String customPrompt, String userPrompt) throws Exception;
   String getQuickEditPrompt(String inputText, String editType, String customPrompt) throws Exception;
   String getTemplateGenerationPrompt(String description, String stylePreference) throws Exception;
   String getRiskGenerationPrompt(String userPrompt, String previousRiskTitle, String previousRiskDesc, String previousMitigationActions, List<String> probabilityOptions, List<String> impactOptions) throws Exception;
   String getRiskAnalysisPrompt(Map<String, Object> params) throws Exception;
   /**
    * The two system prompt getters take no input, while the other intent and value prompts are
    * built from caller parameters.
    */
   String getPortfolioIntentSystemPrompt() throws Exception;
   String getPortfolioIntentPrompt(Map<String, Object> params) throws Exception;
   /**
    * The value summary builders return an AIAnalysisPrompt entity rather than a single String.
    */
   AIAnalysisPrompt getPortfolioValueSummaryPrompts(PortfolioValueLLMRequest request) throws Exception;
   String getThemeIntentSystemPrompt() throws Exception;
   String getThemeIntentPrompt(Map<String, Object> params) throws Exception;
   AIAnalysisPrompt getThemeValueSummaryPrompts(Map<String, Object> params) throws Exception;
}
