/*
 * Reads stored TFS webhook records from MongoDB by their processed flag.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Repository for Mongo TFSWebhook
 */
public interface TFSWebhookRepository extends MongoRepository<TFSWebhookMappedData, String>
{
    List<TFSWebhookMappedData> findByIsProcessed(Boolean processed);

    /**
     * Returns one page of records with the given processed and error flags, lowest sequence first,
     * so records are handled in sequence order.
     */
    List<TFSWebhookMappedData> findByIsProcessedAndHasErrorOrderBySequenceAsc(Boolean isProcessed, Boolean hasError, Pageable pageable);
}
