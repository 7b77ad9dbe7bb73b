/*
 * Spring Data MongoDB repository for mapped Jira webhook data, filtered by processed and error
 * flags.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraWebhookRepository extends MongoRepository<JiraWebhookMappedData, String> {
    public List<JiraWebhookMappedData> findByIsProcessed(Boolean status);

    /**
     * Returns one slice in ascending sequence order without a count query; PageRequest.of(0, 50)
     * yields the 50 lowest-sequence records with the given flags.
     */
    List<JiraWebhookMappedData> findByIsProcessedAndHasErrorOrderBySequenceAsc(Boolean isProcessed, Boolean hasError, Pageable pageable);
}
