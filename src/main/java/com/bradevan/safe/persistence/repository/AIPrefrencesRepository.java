/*
 * Stores AIPrefrences documents in MongoDB and finds one by its sessionBoardId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AIPrefrences;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AIPrefrencesRepository extends MongoRepository<AIPrefrences,String> {


    /**
     * Returns null when nothing matches, and several matches raise an error.
     */
    AIPrefrences findBySessionBoardId(String boardId);
}
