/*
 * Spring Data MongoDB repository giving HierarchyLevel documents only the inherited CRUD and
 * paging methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.HierarchyLevel;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface HierarchyLevelRepository extends MongoRepository<HierarchyLevel,String> {
}
