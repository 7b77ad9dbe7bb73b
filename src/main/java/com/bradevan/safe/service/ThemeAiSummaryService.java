/*
 * Declares the AI summary operations for a theme: building a summary bundle for a timeframe,
 * generating progress and business summaries with follow-ups from request maps, reading the
 * latest, past, typed or single summaries, and comparing summaries and saving the comparison.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.ThemeAiSummaryResult;
import com.bradevan.safe.dto.ThemeSummaryHistoryEntry;

import java.util.List;
import java.util.Map;

public interface ThemeAiSummaryService {
    ThemeAiSummaryResult getSummaryBundle(String themeId, String timeframe) throws Exception;
    Map<String, Object> generateProgressSummary(String themeId, Map<String, Object> request) throws Exception;
    Map<String, Object> generateProgressFollowUp(String themeId, Map<String, Object> request) throws Exception;
    ThemeSummaryHistoryEntry getLatestSummary(String themeId, String summaryType) throws Exception;
    List<ThemeSummaryHistoryEntry> getSummaryHistory(String themeId) throws Exception;
    /**
     * This lookup and getSummaryById below declare no checked exception, unlike the other methods.
     */
    List<ThemeSummaryHistoryEntry> getSummaryHistoryByType(String themeId, String summaryType);
    ThemeSummaryHistoryEntry getSummaryById(String themeId, String summaryId);
    String compareSummaries(List<String> summaryIds) throws Exception;
    /**
     * Takes the same summary ids as compareSummaries, plus the theme and the comparison text.
     */
    ThemeSummaryHistoryEntry saveComparison(String themeId, String comparisonText, List<String> comparedIds) throws Exception;
    Map<String, Object> generateBusinessFollowUp(String themeId, Map<String, Object> request) throws Exception;
}
