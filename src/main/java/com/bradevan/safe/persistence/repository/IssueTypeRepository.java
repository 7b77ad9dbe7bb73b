/*
 * Spring Data MongoDB repository for IssueType documents, read in sequence order or as a
 * title-and-id projection.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.IssueType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface IssueTypeRepository extends MongoRepository<IssueType, String> {

    List<IssueType> findAllByOrderBySequenceAsc();

    /**
     * The empty filter returns all issue types with only title and _id loaded.
     */
    @Query(value = "{}", fields = "{ 'title' : 1, '_id' : 1 }")
    List<IssueType> findAllIdAndTitle();

}
