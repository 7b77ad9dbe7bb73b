/*
 * Spring Data MongoDB repository for EntityParticipant documents. Every lookup filters on owner
 * type, owner id (one or a list) and tenant, and the single-result form also filters on a user id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.EntityParticipant;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EntityParticipantRepository extends MongoRepository<EntityParticipant, String>{
    List<EntityParticipant> findByOwnerTypeAndOwnerIdAndTenant(String ownerType, String ownerId, String tenant);
    List<EntityParticipant> findByOwnerTypeAndOwnerIdInAndTenant(String ownerType, List<String> ownerIds, String tenant);
    EntityParticipant findByOwnerTypeAndOwnerIdAndUserIdAndTenant(String ownerType, String ownerId, String userId, String tenant);
}
