/*
 * Spring Data Mongo repository for ExternalLinks documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ExternalLinks;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ExternalLinksRepository extends MongoRepository<ExternalLinks, String> {
    /**
     * The argument is matched against the tenant property, returning every link stored for that
     * tenant.
     */
    List<ExternalLinks> findByTenant(String externalTenant);
}
