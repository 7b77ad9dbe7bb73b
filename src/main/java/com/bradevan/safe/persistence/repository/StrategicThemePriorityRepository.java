/*
 * Inherited Spring Data MongoDB CRUD and paging access to StrategicThemePriority documents with
 * String ids, nothing custom.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StrategicThemePriority;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StrategicThemePriorityRepository extends MongoRepository<StrategicThemePriority, String>{

}
