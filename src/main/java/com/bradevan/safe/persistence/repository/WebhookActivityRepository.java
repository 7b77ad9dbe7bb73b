/*
 * Spring Data MongoDB repository for WebhookActivity documents, listed by their jiraId field or by
 * tenant.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WebhookActivity;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WebhookActivityRepository extends MongoRepository<WebhookActivity, String> {

	List<WebhookActivity> findByJiraId(String id);

	List<WebhookActivity> findByTenant(String tenantId);

}
