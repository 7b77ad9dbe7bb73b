package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ScheduleLock;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Stores schedule locks and fetches one by its name, or null if none exists.
 */
public interface ScheduleLockRepository extends MongoRepository<ScheduleLock, String> {
    ScheduleLock findByName(String name);
}
