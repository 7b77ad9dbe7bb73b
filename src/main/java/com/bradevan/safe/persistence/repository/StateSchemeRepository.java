/*
 * CRUD access to state schemes, plus a lookup of the scheme whose isDefault is true, or null when
 * none is.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StateScheme;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StateSchemeRepository extends MongoRepository<StateScheme, String> {

	StateScheme findByIsDefaultIsTrue();

}
