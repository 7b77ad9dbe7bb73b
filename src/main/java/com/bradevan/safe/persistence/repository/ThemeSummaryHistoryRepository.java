/*
 * Lists ThemeSummaryHistory documents for a theme with the newest generatedAt first, optionally
 * narrowed to one summary type.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ThemeSummaryHistory;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ThemeSummaryHistoryRepository extends MongoRepository<ThemeSummaryHistory, String> {

    List<ThemeSummaryHistory> findByThemeIdAndSummaryTypeOrderByGeneratedAtDesc(String id, String summaryType);

    List<ThemeSummaryHistory> findByThemeIdOrderByGeneratedAtDesc(String id);

    /**
     * Returns only the newest matching entry, or null when the theme has no summary of that type.
     */
    ThemeSummaryHistory findFirstByThemeIdAndSummaryTypeOrderByGeneratedAtDesc(String id, String summaryType);
}
