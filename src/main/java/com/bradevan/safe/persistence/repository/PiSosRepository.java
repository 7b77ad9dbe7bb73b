/*
 * Spring Data MongoDB repository for PiSos documents, queried by sessionId or by ID.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiSos;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiSosRepository extends  MongoRepository<PiSos, String> {

    List<PiSos> findBySessionId(String sessionId);

    PiSos findById(String id);

    /**
     * True when at least one document has the given sessionId, checked without loading the
     * document.
     */
    boolean existsBySessionId(String sessionId);
}
