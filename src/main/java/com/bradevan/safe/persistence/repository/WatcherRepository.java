/*
 * Spring Data MongoDB repository for Watcher documents, found by entity type and entity id,
 * optionally narrowed to given users, and read or deleted in bulk by id list.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WatcherRepository extends MongoRepository<Watcher, String> {

	void deleteByIdIn(List<String> watcherIds);

	List<Watcher> findByEntityTypeAndEntityId(String entityType, String entityId);

	/**
	 * Adds a user-in-list condition to the entity match; an empty users list matches nothing.
	 */
	List<Watcher> findByEntityTypeAndEntityIdAndUserIn(String entityType,
			String entityId, List<User> users);

	List<Watcher> findByIdIn(List<String> watcherIds);

}
