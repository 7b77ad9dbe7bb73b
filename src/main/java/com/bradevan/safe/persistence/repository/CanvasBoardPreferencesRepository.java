/*
 * Loads per-user canvas board preferences, either all of one user's or the record for one user and
 * board.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CanvasBoardPreferences;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CanvasBoardPreferencesRepository extends MongoRepository<CanvasBoardPreferences, String> {
    /**
     * Single result: no record gives null, and duplicates for the same pair make Spring Data
     * throw.
     */
    CanvasBoardPreferences findByUserIdAndBoardId(String userId, String boardId);
    List<CanvasBoardPreferences> findByUserId(String userId);
}
