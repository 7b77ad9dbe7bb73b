package com.bradevan.safe.service;

import com.bradevan.safe.dto.LLMPortfolioSummaryResponse;
import com.bradevan.safe.dto.PortfolioAiSummaryResult;
import com.bradevan.safe.persistence.entity.PortfolioSummaryHistory;

import java.util.List;
import java.util.Map;

/**
 * Every operation declares a checked Exception, so callers must catch or rethrow it. Summaries and
 * comparisons are looked up by portfolio id, and comparisons by a list of summary ids.
 */
public interface PortfolioAiSummaryService {
   LLMPortfolioSummaryResponse getSummary(String portfolioId, String timeframe) throws Exception;
   PortfolioAiSummaryResult getSummaryBundle(String portfolioId, String timeframe) throws Exception;
   /**
    * tokensUsed is passed as a plain int, with no range enforced at this level.
    */
   void saveProgramSummaryHistory(String portfolioId, String summaryContent, String userPrompt, int tokensUsed) throws Exception;
   PortfolioSummaryHistory getLatestSummary(String portfolioId, String summaryType) throws Exception;
   List<PortfolioSummaryHistory> getSummaryHistory(String portfolioId) throws Exception;
   String compareSummaries(List<String> summaryIds) throws Exception;
   PortfolioSummaryHistory saveComparisonHistory(String portfolioId, String comparisonText, List<String> summaryIds) throws Exception;
   Map<String, Object> generateProgressSummary(String portfolioId, Map<String, Object> params) throws Exception;
   Map<String, Object> generateProgressFollowUp(String portfolioId, Map<String, Object> params) throws Exception;
   Map<String, Object> generateBusinessFollowUp(String portfolioId, Map<String, Object> params) throws Exception;
}
