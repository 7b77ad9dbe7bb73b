/*
 * Finds BlackListUserDomain records by domain, ignoring letter case, so any capitalisation of a
 * domain matches. Several records can come back.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BlackListUserDomain;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface BlackListUserDomainRepository extends MongoRepository<BlackListUserDomain, String> {
    public List<BlackListUserDomain> findByDomainIgnoreCase(String domain);
}
