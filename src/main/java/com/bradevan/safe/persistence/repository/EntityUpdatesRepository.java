/*
 * Spring Data MongoDB repository for EntityUpdates documents, read by entity id either unordered
 * or newest first, or in bulk by theme ids.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.EntityUpdates;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EntityUpdatesRepository extends MongoRepository<EntityUpdates, String> {

    List<EntityUpdates> findAllByEntityIdOrderByUpdatedOnDesc(String entityId);
    List<EntityUpdates> findAllByEntityId(String entityId);
    List<EntityUpdates> findAllByThemeIdIn(List<String> ids);
}
