/*
 * Spring Data Mongo repository for FieldsLayout documents, looked up by item type.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.ItemType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface FieldsLayoutRepository extends MongoRepository<FieldsLayout, String> {
    /**
     * Returns only layouts flagged as default for several item types in one query; the single-type
     * form below expects at most one default per type.
     */
    List<FieldsLayout> findByItemTypeInAndIsDefaultIsTrue(List<ItemType> itemType);
    FieldsLayout findByItemTypeAndIsDefaultIsTrue(ItemType itemType);
    List<FieldsLayout> findByItemType(ItemType itemType);
}
