/*
 * Reads and deletes TFSPreferences by TFS project, optionally narrowed by session or ALM id and by
 * key. Finders returning one TFSPreferences give null when none match and throw when several do,
 * so each project, scope and key combination must be unique.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.TFSPreferences;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TFSPreferencesRepository extends MongoRepository<TFSPreferences, String> {
    List<TFSPreferences> findByTfsProjectId(String projectId);
    List<TFSPreferences> findByTfsProjectIdAndSessionId(String projectId, String sessionId);
    TFSPreferences findByTfsProjectIdAndSessionIdAndKey(String projectId, String sessionId, String key);
    TFSPreferences findByTfsProjectIdAndKey(String projectId, String key);
    TFSPreferences findByTfsProjectIdAndAlmIdAndKey(String projectId, String almId, String key);
    List<TFSPreferences> findByTfsProjectIdAndAlmId(String projectId, String almId);
    void deleteByTfsProjectIdAndAlmId(String projectId, String almId);
}
