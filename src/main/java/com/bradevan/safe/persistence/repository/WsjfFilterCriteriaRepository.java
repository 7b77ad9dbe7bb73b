/*
 * Spring Data MongoDB repository for WsjfFilterCriteria documents, fetched singly by id or listed
 * by session id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WsjfFilterCriteria;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WsjfFilterCriteriaRepository extends MongoRepository<WsjfFilterCriteria, String> {

    WsjfFilterCriteria findById(String wsjfFilterCriteriaId);

    List<WsjfFilterCriteria> findBySessionId(String sessionId);
    
}
