/*
 * Spring Data MongoDB repository that looks up ItemTypeScheme documents by their ItemType.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ItemTypeSchemeRepository extends MongoRepository<ItemTypeScheme, String> {
    /**
     * Expects at most one scheme per item type: a second match throws and no match returns null.
     */
    public ItemTypeScheme findByItemType(ItemType itemType);

    public List<ItemTypeScheme> findByItemTypeIn(List<ItemType> Ids);
}
