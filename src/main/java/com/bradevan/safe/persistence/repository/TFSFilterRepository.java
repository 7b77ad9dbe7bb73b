package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSFilter;

import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Repository interface for managing {@link TFSFilter} documents in MongoDB.
 * <p>
 * Extends {@link MongoRepository} to provide standard CRUD operations and supports
 * custom query methods for filtering by project and session identifiers.
 */
public interface TFSFilterRepository extends MongoRepository<TFSFilter, String> {

    /**
     * Deletes all TFS filters associated with the specified TFS project ID.
     *
     * @param tfsProjectId the ID of the TFS project whose filters should be deleted
     */
    void deleteByTfsProjectId(String tfsProjectId);

    /**
     * Deletes all TFS filters associated with the specified TFS project ID within a specific session.
     *
     * @param tfsProjectId the ID of the TFS project
     * @param sessionId the session identifier to scope the deletion
     */
    void deleteByTfsProjectIdAndSessionId(String tfsProjectId, String sessionId);

    /**
     * Retrieves all TFS filters associated with the specified TFS project ID.
     *
     * @param tfsProjectId the ID of the TFS project
     * @return a list of matching {@link TFSFilter} documents
     */
    List<TFSFilter> findByTfsProjectId(String tfsProjectId);

    /**
     * Retrieves all TFS filters associated with the specified session ID.
     *
     * @param sessionId the session identifier
     * @return a list of matching {@link TFSFilter} documents
     */
    List<TFSFilter> findBySessionId(String sessionId);
    /**
     * Loads the filters whose ids are in the set. Ids with no matching document are simply
     * skipped, so the result can be shorter than the set. Since a Set has no fixed order, callers
     * should match filters by id rather than by position. An empty set returns no filters.
     */
    List<TFSFilter> findByIdIn(Set<String> filterId);

}
