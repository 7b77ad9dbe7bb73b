/*
 * Spring Data MongoDB repository for PiSystemRole documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiSystemRole;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiSystemRoleRepository extends MongoRepository<PiSystemRole, String> {
    /**
     * Returns every role, sorted by title ascending.
     */
    List<PiSystemRole> findAllByOrderByTitleAsc();
}
