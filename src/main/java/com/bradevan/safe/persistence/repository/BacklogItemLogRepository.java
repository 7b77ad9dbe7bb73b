/*
 * Spring Data MongoDB repository for the change log of backlog items.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BacklogItemLog;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface BacklogItemLogRepository extends MongoRepository<BacklogItemLog, String> {
    /**
     * Returns one item's log entries, oldest first.
     */
    List<BacklogItemLog> findByItemIdAndItemTypeOrderByCreatedOnAsc(String itemId, String itemType);
}
