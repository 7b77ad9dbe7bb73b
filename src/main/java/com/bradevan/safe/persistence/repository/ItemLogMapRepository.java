/*
 * Spring Data MongoDB repository for ItemLogMap documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemLogMap;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ItemLogMapRepository extends MongoRepository<ItemLogMap, String> {
	/**
	 * Returns maps on the listed boards whose tenant is null or missing, since a MongoDB null
	 * match also covers absent fields.
	 */
	List<ItemLogMap> findBySessionBoardIdInAndTenantIsNull(List<String> sessionBoardIds);
}
