/*
 * Spring Data MongoDB repository for ItemType documents, counted per tenant or looked up by title.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ItemTypeRepository extends MongoRepository<ItemType, String> {
    /**
     * Counts only the tenant's item types whose archive flag is false.
     */
    public Long countByTenantAndArchiveFalse(String tenant);

    /**
     * Matches the title across all tenants; more than one hit throws.
     */
    public ItemType findByTitle(String title);

    public List<ItemType> findByTitleIn(List<String> title);
}
