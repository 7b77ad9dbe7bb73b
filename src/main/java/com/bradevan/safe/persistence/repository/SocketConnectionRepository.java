/*
 * Removes socket connection records by session id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SocketConnection;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface SocketConnectionRepository extends MongoRepository<SocketConnection, String> {

	/**
	 * Returns the number of documents deleted, zero when none match.
	 */
	Long deleteBySessionId(String id);

}
