/*
 * Reads roles by a list of ids and counts the unarchived roles of one tenant.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Role;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface RoleRepository extends MongoRepository<Role, String> {

    /**
     * Archived roles are left out of the count.
     */
    Long countByTenantAndArchiveFalse(String tenant);

    List<Role> findByIdIn(List<String> ids);
}
