/*
 * Reads per-user board preferences from MongoDB.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.UserBoardPreferences;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface UserBoardPreferenceRepository extends MongoRepository<UserBoardPreferences, String>
{
    List<UserBoardPreferences> findByUserId(String userId);

    /**
     * This and findBySessionId are single-result lookups: each returns null when nothing matches
     * and fails when more than one document matches.
     */
    UserBoardPreferences findByUserIdAndSessionId(String userId, String sessionId);

    UserBoardPreferences findBySessionId(String sessionId);
}
