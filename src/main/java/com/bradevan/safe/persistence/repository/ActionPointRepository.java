/*
 * Spring Data MongoDB repository that looks up action points by the type and id of the entity they
 * belong to.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ActionPoint;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ActionPointRepository extends MongoRepository<ActionPoint,String> {

    List<ActionPoint> findByEntityTypeAndEntityId( String entityType,String entityId);

    /**
     * The entity type must match exactly and the entity id may be any of the list; an empty list
     * matches nothing.
     */
    List<ActionPoint> findByEntityTypeAndEntityIdIn( String entityType,List<String> entityIds);
}
