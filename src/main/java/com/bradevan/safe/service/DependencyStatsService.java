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
            Map<String, Object> selectedObj,
            String contextType,
            Map<String, Object> visibleWidgets,
            Map<String, Object> dependencyFilters,
            Map<String, Object> targetFilters,
            Map<String, String> chartFields
    ) throws Exception;
}
