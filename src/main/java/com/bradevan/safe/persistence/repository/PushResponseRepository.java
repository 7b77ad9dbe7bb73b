/*
 * Spring Data MongoDB repository that looks up PushResponse documents by request id, or lists
 * those created before a cutoff date.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PushResponse;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

/**
 * In the query string, ?0 binds the first method argument, here the cutoff date.
 */
public interface PushResponseRepository extends MongoRepository<PushResponse, String> {

    PushResponse findByRequestId(String requestId);

    /**
     * Strictly older: documents whose createdOn equals the date are not returned.
     */
    @Query(value = "{'createdOn': {$lt : ?0}}")
    List<PushResponse> findItemsOlderThan(Date date);
}
