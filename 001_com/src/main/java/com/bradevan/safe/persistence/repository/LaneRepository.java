/*
 * Spring Data MongoDB repository for Lane documents; findByBoardId returns every lane whose
 * boardId equals the argument.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Lane;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface LaneRepository extends MongoRepository<Lane, String> {
    public List<Lane> findByBoardId(String boardId);
}
