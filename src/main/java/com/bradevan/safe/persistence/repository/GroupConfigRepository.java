/*
 * Spring Data MongoDB repository for GroupConfig documents keyed by string id, with derived
 * lookups by releaseTrainId and heirarchyId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.GroupConfig;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface GroupConfigRepository extends MongoRepository<GroupConfig, String> {

	List<GroupConfig> findByReleaseTrainId(String id);

	List<GroupConfig> findByHeirarchyId(String id);
}
