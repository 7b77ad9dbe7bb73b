/*
 * Finds board filters for a session, either shared with no user or tied to one user.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BoardFilter;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface BoardFilterRepository extends MongoRepository<BoardFilter, String> {

    /**
     * Arguments bind by position. The first filters sessionId in the userId-null branch, the
     * second filters sessionId in the other branch, and the third filters userId.
     */
    List<BoardFilter> findBySessionIdAndUserIdIsNullOrSessionIdAndUserId(
            String sessionId,
            String userId,
            String sessionId1);
}
