/*
 * Reads time capsule records from MongoDB.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.TimeCapsule;

import java.util.ArrayList;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Repository for time capsules
 */
public interface TimeCapsuleRepository extends MongoRepository<TimeCapsule, String>
{
    /**
     * Narrows the inherited return type of findAll to ArrayList.
     */
    @Override
    public ArrayList<TimeCapsule> findAll();
}
