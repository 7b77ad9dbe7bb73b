/*
 * Stores CompanyMeta documents in MongoDB and looks one up by companyId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CompanyMeta;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CompanyMetaRepository extends MongoRepository<CompanyMeta, String> {
    /**
     * Returns null when no document matches, and several matches raise an error.
     */
    CompanyMeta findByCompanyId(String companyId);
}
