/*
 * Stores binary file documents and adds a String-id lookup that returns the entity itself or null.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BinaryFile;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface BinaryFileRepository extends MongoRepository<BinaryFile, String> {

    BinaryFile findById(String id);


}
