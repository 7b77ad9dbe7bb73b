/*
 * Stores Attachment documents in MongoDB through Spring Data, with batch lookup by ids and deletes
 * that return how many documents they removed.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.vos.Attachment;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface AttachmentRepository extends MongoRepository<Attachment, String> {

    /**
     * Returns how many documents were removed.
     */
    long deleteById(String id);

    List<Attachment> findByIdIn(List<String> ids);

    /**
     * delete = true removes every document whose referenceKey matches, and the long result is the
     * number removed.
     */
    @Query(value = "{'referenceKey': ?0}", delete = true)
    long deleteByReferenceKey(String referenceKey);
}
