/*
 * Spring Data MongoDB repository for ChangeStreamOldState documents with String ids, adding a
 * derived lookup by itemId.
 */
package com.bradevan.safe.change.stream.dao;

import com.bradevan.safe.change.stream.model.ChangeStreamOldState;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ChangeStreamOldStateRepository extends MongoRepository<ChangeStreamOldState, String> {
	ChangeStreamOldState findByItemId(final String itemId);
}
