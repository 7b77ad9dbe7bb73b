/*
 * Spring Data MongoDB repository for VatCountry documents that relies only on the inherited CRUD
 * and paging methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.VatCountry;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface VatCountryRepository extends MongoRepository<VatCountry, String> {

}
