/*
 * Plain Spring Data MongoDB CRUD repository for StrategicThemesType documents with String ids.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StrategicThemesType;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StrategicThemesTypeRepository extends MongoRepository<StrategicThemesType, String>{

}
