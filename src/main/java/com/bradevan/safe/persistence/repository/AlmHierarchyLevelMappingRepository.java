/*
 * Spring Data MongoDB repository for ALM hierarchy level mappings.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AlmHierarchyLevelMappingRepository  extends MongoRepository<AlmHierarchyLevelMapping, String> {

    /**
     * Returns every mapping stored for the account, in no set order.
     */
    List<AlmHierarchyLevelMapping> findByAlmAccountId(String almAccountId) ;
}
