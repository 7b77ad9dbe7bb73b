/*
 * Spring Data MongoDB repository for PiSite documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiSite;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiSiteRepository extends MongoRepository<PiSite, String> {
    /**
     * This derived delete removes every site whose ID is in the given list.
     */
    void deleteByIdIn(List<String> ids);
}
