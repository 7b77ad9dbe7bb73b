/*
 * Spring Data MongoDB repository for EntityUpdate documents, listed per owner type, owner id and
 * tenant with the newest first, or fetched by id within a tenant.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.EntityUpdate;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EntityUpdateRepository extends MongoRepository<EntityUpdate, String>{
    List<EntityUpdate> findByOwnerTypeAndOwnerIdAndTenantOrderByCreatedOnDesc(String ownerType, String ownerId, String tenant);
    EntityUpdate findByIdAndTenant(String id, String tenant);
}
