/*
 * Spring Data MongoDB repository for FieldsLayout documents, read by one item type or a list of
 * them, either all layouts or only those whose isDefault is true.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.ItemType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface FieldsLayoutRepository extends MongoRepository<FieldsLayout, String> {

    List<FieldsLayout> findByItemTypeInAndIsDefaultIsTrue(List<ItemType> itemTypes);

    FieldsLayout findByItemTypeAndIsDefaultIsTrue(ItemType userStory);

    List<FieldsLayout> findByItemType(ItemType userStory);

    List<FieldsLayout> findByItemTypeIn(List<ItemType> itemTypes);
}
