/*
 * Lists a tenant's feature meta-config documents. An unknown tenant gives an empty list, not null.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CompanyFeatureMetaConfig;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface CompanyFeatureMetaConfigRepository extends MongoRepository<CompanyFeatureMetaConfig, String> {

    List<CompanyFeatureMetaConfig> findByTenant(String tenant);
}
