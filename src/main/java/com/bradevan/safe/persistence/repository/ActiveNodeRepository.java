/*
 * Spring Data MongoDB repository for ActiveNode documents, looked up by node id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ActiveNode;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ActiveNodeRepository  extends MongoRepository<ActiveNode, String> {

    /**
     * Returns null when no node has this id and fails when more than one does.
     */
    public ActiveNode findByNodeId(String nodeId);
}
