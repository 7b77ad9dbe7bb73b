/*
 * Spring Data MongoDB repository for Report documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Report;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReportRepository extends MongoRepository<Report, String> {
    List<Report> findByUrlKey(String urlKey);
    /**
     * Counts a tenant's reports whose archive flag is false.
     */
    Long countByTenantAndArchiveFalse(String tenant);
}
