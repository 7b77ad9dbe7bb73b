package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CollaborationType;

import java.util.List;
import java.util.Map;

/**
 * Collaboration type management. Most methods take the id of the context object and an untyped
 * request map; createType and the no-argument getAllTypes take no such id.
 */
public interface CollaborationTypeService {

	public List<CollaborationType> linkType(String id, Map payload) throws Exception;

	public List<CollaborationType> unlinkType(String id, Map payload) throws Exception;

	public List<CollaborationType> getTypesRelatedToContext(String id, Map payload) throws Exception;

	CollaborationType createType(Map payload) throws Exception;

	CollaborationType deleteTypeById(String typeId) throws Exception;

	List<CollaborationType> getAllTypes(String id, Map payload) throws Exception;

	void createAllTypes(String id, Map payload) throws Exception;
	
	List<CollaborationType> getAllTypes() throws Exception;
}
