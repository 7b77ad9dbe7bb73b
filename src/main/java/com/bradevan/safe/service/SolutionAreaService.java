/*
 * Declares a service contract for solution areas, collections, tags and solution boards, covering
 * lookups, sorting, saving, deleting and moving boards; inputs are loosely typed parameter maps or
 * ids and results are loosely typed maps, so the compiler checks no keys.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.SolutionArea;

import java.util.HashMap;
import java.util.Map;

/**
 * Every operation returns its result as a HashMap and declares a checked Exception, so callers
 * must handle or rethrow it.
 */
public interface SolutionAreaService {
	/**
	 * Unlike the other map-taking operations, this one needs a HashMap rather than any Map.
	 */
	HashMap<String, Object> getSolutionAreasAndCollections(HashMap<String, Object> params) throws Exception;

	HashMap<String, Object> getSolutionForCollection(String collectionId) throws Exception;

	HashMap<String, Object> sortListingItem(Map<String, Object> params) throws Exception;

	HashMap<String, Object> getCollectionTags(Map<String, Object> params) throws Exception;

	HashMap<String, Object> getSessionTags(Map<String, Object> params) throws Exception;

	HashMap<String, Object> getSolutionBoards(Map<String, Object> params) throws Exception;

	HashMap<String, Object> getSolutionBoardsBySolutionAreaAndCollections(Map<String, Object> params)
			throws Exception;

	HashMap<String, Object> saveSolutionArea(SolutionArea item) throws Exception;

	HashMap<String, Object> deleteSolutionArea(String id) throws Exception;

	/**
	 * The only operation whose parameter map is limited to String values.
	 */
	HashMap<String, Object> solutionBoardMoveTo(Map<String, String> params) throws Exception;

}
