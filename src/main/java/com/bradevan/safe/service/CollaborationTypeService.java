package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CollaborationType;

import java.util.List;
import java.util.Map;

/**
 * Collaboration type management. Most methods take a tenant and an untyped request map;
 * createType, deleteTypeById and the no-argument getAllTypes take no tenant.
 */
public interface CollaborationTypeService {

	public List<CollaborationType> linkType(String tenant, Map report) throws Exception;

	public List<CollaborationType> unlinkType(String tenant, Map report) throws Exception;

	public List<CollaborationType> getTypesRelatedToContext(String tenant, Map report) throws Exception;

	CollaborationType createType(Map report) throws Exception;

	CollaborationType deleteTypeById(String typeId) throws Exception;

	List<CollaborationType> getAllTypes(String tenant, Map report) throws Exception;

	void createAllTypes(String tenant, Map report) throws Exception;
	
	List<CollaborationType> getAllTypes() throws Exception;
}
