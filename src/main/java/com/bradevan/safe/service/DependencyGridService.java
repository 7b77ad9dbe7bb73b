package com.bradevan.safe.service;

import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.dto.DependencyExplorerResponseDTO;
import com.bradevan.safe.persistence.entity.DependencyExplorerFilter;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.TeamContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service interface for Dependency Grid operations
 */
public interface DependencyGridService {

    /**
     * Get initial filter modal data
     */
    HashMap<String, Object> getInitialFilterData() throws Exception;

    /**
     * Get items with dependencies based on filters and criteria
     */
    DependencyExplorerResponseDTO getItemsWithDependencies(DependencyExplorerRequestDTO requestDTO) throws Exception;

    /**
     * Get dependencies for a specific item for tree visualization
     */
    Map<String, Object> getItemDependenciesForTree(String itemId, String boardId, List<String> piSessions) throws Exception;

    /**
     * Get Iteration Backlog dependencies for the given item IDs
     */
    Map<String, Object> getIBacklogItemDependenciesForTree(List<String> itemIds, String almAccountId) throws Exception;

    /**
     * Get further filter options
     */
    Map<String, Object> getFurtherFilterOptions(Map<String, Object> filterParams);

    /**
     * Get filters metadata
     */
    Map<String, Object> getFiltersMeta(Map<String, Object> params) throws Exception;

    /**
     * Utility method to check if a record is unique
     */
    boolean isUniqueRecord(ItemJiraDependency dependency, Set<String> uniqueKeys);

    /**
     * Utility method to mark a record as seen
     */
    void markRecordAsSeen(ItemJiraDependency dependency, Set<String> uniqueKeys);

    /**
     * Batch fetch team containers
     */
    Map<String, TeamContainer> batchFetchTeamContainers(Set<String> teamContainerIds, String tenant);

    /**
     * Save dependency explorer filter
     */
    DependencyExplorerFilter saveDependencyExplorerFilter(Map<String, Object> filterData) throws Exception;

    /**
     * Find dependency explorer filters
     */
    List<DependencyExplorerFilter> findDependencyExplorerFilters(Boolean isGlobal, String contextId, String contextType) throws Exception;

    /**
     * Delete dependency explorer filter
     */
    void deleteDependencyExplorerFilter(String filterId) throws Exception;

    /**
     * Get organization collection by ID
     */
    Map<String, Object> getCollectionById(String collectionId) throws Exception;

    /**
     * Fetch Item Jira dependencies for organization collections
     */
    List<ItemJiraDependency> fetchItemJiraDependenciesForOrgCollections(List<Map<String, Object>> selectedOrgCollection, Map<String, Object> filters);

    /**
     * Fetch collection dependency by ID
     */
    Map<String, Object> fetchCollectionDependencyById(String dependencyId) throws Exception;

    /**
     * Fetch collection dependency popup metadata
     */
    Map<String, Object> fetchCollectionDependencyPopupMeta(List<String> selectedCollectionIds, Map<String, Object> linkData) throws Exception;

    /**
     * Fetch collection dependencies by IDs
     */
    List<Map<String, Object>> fetchCollectionDependenciesByIds(List<String> dependencyIds) throws Exception;

    /**
     * Fetch session dependencies by IDs
     */
    List<Map<String, Object>> fetchSessionDependenciesByIds(List<String> ids) throws Exception;

    /**
     * Fetch session dependency by ID
     */
    Map<String, Object> fetchSessionDependencyById(String dependencyId) throws Exception;

    /**
     * Fetch session dependency popup metadata
     */
    Map<String, Object> fetchSessionDependencyPopupMeta(Map<String, Object> request) throws Exception;

    /**
     * Search item targets
     */
    Map<String, Object> searchItemTargets(Map<String, Object> request) throws Exception;

    /**
     * Create session dependencies
     */
    Map<String, Object> createSessionDependencies(Map<String, Object> payload) throws Exception;
}
