/*
 * Looks up a tenant's SAML configuration, either alone or for one named provider; both lookups
 * return a single document.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SAMLConfig;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface SAMLConfigRepository extends MongoRepository<SAMLConfig, String> {

    SAMLConfig findByTenant(String tenant);

    SAMLConfig findByTenantAndProvider(String tenant, String provider);
}
