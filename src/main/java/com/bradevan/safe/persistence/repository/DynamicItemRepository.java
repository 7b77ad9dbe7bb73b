/*
 * Reads BaseItem documents, returning every item whose type equals the given string.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseItem;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface DynamicItemRepository extends MongoRepository<BaseItem,String> {
    public List<BaseItem> findByType(String type);
}
