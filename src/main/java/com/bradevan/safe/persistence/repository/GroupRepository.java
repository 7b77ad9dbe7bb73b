/*
 * Spring Data MongoDB repository for Group documents; most methods are derived queries whose names
 * set the criteria, and two use explicit JSON queries.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Group;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface GroupRepository extends MongoRepository<Group, String>{

	/**
	 * The empty filter matches every group while the projection drops roles and description, so
	 * paged groups come back with those fields unset.
	 */
	@Query(value = "{}", fields = "{ 'roles' : 0, 'description' : 0 }")
	Page<Group> findAll(Pageable pageable);
	List<Group> findByUsersIn(List<String> userId);
	List<Group> findByIdIn(Set<String> groupIds);
	Long countByTenantAndArchiveFalse(String tenantId);
	Group findByTitle(String title);
	List<Group> findByTitleIn(List<String> title);
	/**
	 * A group matches if its title is in the first list or its externalReference is in the second,
	 * across all tenants.
	 */
	List<Group> findByTitleInOrExternalReferenceIn(List<String> title , List<String> externalReference);
	/**
	 * The explicit query applies the tenant to both $or branches, so only that tenant's groups
	 * match.
	 */
	@Query("{ 'tenant' : ?2, '$or' : [ { 'title' : { '$in' : ?0 } }, { 'externalReference' : { '$in' : ?1 } } ] }")
	List<Group> findByTitleInOrExternalReferenceInAndTenant(List<String> title , List<String> externalReference, String tenant);
	List<Group> findByTitleContainingIgnoreCase(String title);
	List<Group> findByTenant(String tenant);
	Group findById(String id);
}
