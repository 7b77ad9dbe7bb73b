/*
 * Declares the statistics operations offered to callers: team data, a report over selected teams,
 * board and item lookups, an item path, and risk and objective stats. Each returns its result as a
 * string-keyed HashMap of untyped values.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.HashMap;
import java.util.Map;

public interface StatsService {

	HashMap<String, Object> getDataByTeam(String sessionId, Map<String, Object> query);

	HashMap<String, Object> getPiReport(String sessionId, Map<String, Object> selectedTeams);

	HashMap<String, Object> getSelectedBoards(Map<String, String> boardData);

	HashMap<String, Object> getItems(String requestStr);

	HashMap<String, Object> getItemPath(String itemId) ;

	HashMap<String, Object> getRiskStatsBySprintAndTeam(HashMap<String, Object> params);

	/**
	 * Unlike the other methods, this one takes a SessionBoard and a Container entity rather than
	 * ids, strings or a parameter map.
	 */
	HashMap<String, Object> getObjectiveStatsBySprintAndTeam(SessionBoard board, Container container);
}
