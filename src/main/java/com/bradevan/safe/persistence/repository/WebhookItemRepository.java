/*
 * Spring Data MongoDB repository for WebhookItem documents, listed by the session board id they
 * carry.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.WebhookItem;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WebhookItemRepository extends MongoRepository<WebhookItem, String> {

	List<WebhookItem> findBySessionBoardId(String sessionBoardId);
}
