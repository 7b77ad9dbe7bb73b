package com.bradevan.safe.service;

import com.bradevan.safe.exception.KendisException;

import java.util.Map;

/**
 * Service interface for managing batch infrastructure.
 */
public interface BatchInfrastructureService {

    /**
     * Checks if batch infrastructure exists in the system.
     *
     * @return true if batch infrastructure exists, false otherwise
     * @throws KendisException if an error occurs while checking
     */
    Boolean isBatchInfrastructureExists() throws KendisException;

    /**
     * Creates and initializes batch infrastructure in the system.
     * This includes ItemTypes, ItemTypeSchemes, FieldTemplates, and WorkFlows.
     *
     * @return Map containing success status and details
     * @throws KendisException if an error occurs while creating infrastructure
     */
    Map<String, Object> initializeBatchInfrastructure() throws KendisException;

    /**
     * Fetches batch modal template data for batch and batch_group.
     * Returns workflow statuses and scheme configuration for both item types.
     *
     * @return Map containing batchGroupTemplate and batchTemplate information
     * @throws KendisException if an error occurs while fetching template data
     */
    Map<String, Object> getBatchModalTemplateData() throws KendisException;
}
