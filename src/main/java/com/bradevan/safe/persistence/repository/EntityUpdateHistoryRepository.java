/*
 * Spring Data MongoDB repository that returns the EntityUpdateHistory documents for one item id
 * and item type, oldest createdOn first.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.EntityUpdateHistory;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EntityUpdateHistoryRepository extends MongoRepository<EntityUpdateHistory, String>{
    List<EntityUpdateHistory> findByItemIdAndItemTypeOrderByCreatedOnAsc(String itemId, String itemType);
}
