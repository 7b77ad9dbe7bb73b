/*
 * Reads and deletes ThemeAskHistory documents keyed by theme, summary type and user. The find
 * returns null when none match and throws when several do.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ThemeAskHistory;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ThemeAskHistoryRepository extends MongoRepository<ThemeAskHistory, String> {
    ThemeAskHistory findByThemeIdAndSummaryTypeAndUserId(String themeId, String summaryType, String userId);

    void deleteByThemeIdAndSummaryTypeAndUserId(String themeId, String summaryType, String userId);
}
