package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CollaborationType;

import java.util.List;
import java.util.Map;

/**
 * Provides service to CRUD CollaborationTypes
 */
public interface CollaborationTypeService {

    /**
     * Link CollaborationType with given id, using the given data.
     */
	public List<CollaborationType> linkType(String collaborationTypeId, Map data) throws Exception;

    /**
     * Unlink CollaborationType with given id, using the given data.
     */
	public List<CollaborationType> unlinkType(String collaborationTypeId, Map data) throws Exception;

    /**
     * Get CollaborationTypes related to a given CollaborationContext.
     */
	public List<CollaborationType> getTypesRelatedToContext(String collaborationContextId, Map filter) throws Exception;

    /**
     * Create a CollaborationType from given data.
     */
    public CollaborationType createType(Map data) throws Exception;

    /**
     * Delete CollaborationType with given id.
     */
    public CollaborationType deleteTypeById(String collaborationTypeId) throws Exception;

    /**
     * Get all CollaborationTypes.
     */
	public List<CollaborationType> getAllTypes() throws Exception;
    
}
