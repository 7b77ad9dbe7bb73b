/*
 * Spring Data MongoDB repository for PiDay documents keyed by String, with inherited CRUD only.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiDay;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiDayRepository extends MongoRepository<PiDay, String> {
}
