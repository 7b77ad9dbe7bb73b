package com.bradevan.safe.service;

import java.util.Map;

/**
 * Service interface for calculating dependency statistics
 */
public interface DependencyStatsService {

    /**
     * Calculate overall dependency statistics
     */
    Map<String, Object> calculateDependencyStats(
            Map<String, Object> optimizedData,
            String planId,
            Map<String, Object> appliedFilters,
            Map<String, Object> dependencyFilters,
            Map<String, Object> previousResult,
            Map<String, String> jiraMapping
    ) throws Exception;
}
