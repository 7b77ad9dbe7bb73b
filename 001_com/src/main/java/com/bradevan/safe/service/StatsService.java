/*
 * Declares the statistics and reporting lookups that the service layer exposes, each returning a
 * string-keyed HashMap of mixed values. Inputs are ids, filter maps, a raw request map, or a
 * session board together with a container.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.HashMap;
import java.util.Map;

public interface StatsService {
	
	public HashMap<String, Object> getDataByTeam(String iterationId, Map<String, Object> filters);

	public HashMap<String, Object> getPiReport(String boardId, Map<String, Object> filters);
	
	public HashMap<String, Object> getSelectedBoards(Map<String, String> queryFilters);
	
	public HashMap<String, Object> getItems(String containerId);
	
	public HashMap<String, Object> getItemPath(String itemId);
	
	public HashMap<String, Object> getRiskStatsBySprintAndTeam(HashMap<String, Object> request);

    public HashMap<String, Object> getObjectiveStatsBySprintAndTeam(SessionBoard sessionBoard, Container container);
}
