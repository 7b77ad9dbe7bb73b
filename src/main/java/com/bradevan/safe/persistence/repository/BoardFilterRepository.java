/*
 * Each method is (first id and userId null) or (second id and userId equal), so passing one board
 * id twice returns its shared filters plus those of that user.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BoardFilter;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface BoardFilterRepository extends MongoRepository<BoardFilter, String> {
    List<BoardFilter> findBySessionIdAndUserIdIsNullOrSessionIdAndUserId(String boardId, String boardID,String userId);

    List<BoardFilter> findBySolutionBoardIdAndUserIdIsNullOrSolutionBoardIdAndUserId(String boardId, String boardId2, String userId);
}
