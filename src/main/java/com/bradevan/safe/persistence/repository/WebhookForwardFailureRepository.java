/*
 * Lists WebhookForwardFailure documents by webhook source or by accId and returns an empty list
 * when none match. Save and delete come from MongoRepository.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WebhookForwardFailure;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WebhookForwardFailureRepository extends MongoRepository<WebhookForwardFailure, String> {
    List<WebhookForwardFailure> findByWebhookSource(String webhookSource);
    List<WebhookForwardFailure> findByAccId(String accId);

}
