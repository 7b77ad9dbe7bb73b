/*
 * Declares the journey operations that PiJourneyServiceImp carries out: loading a session's
 * journey and agenda, listing roles and users for a tenant, aggregating user capacity per team,
 * searching users, and reacting to a board state change.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface PiJourneyService {
    HashMap<String, Object> getPiJourneyData(String sessionId, String sessionBoardId);
    PiAgenda getPiAgendaData(String agendaId);
    void changeState(SessionBoard currentSessionBoard, SessionBoard newSessionBoard, Map<String, String> containerNewIdByOldIdMap);
	Map<String, Object> getPiJourneyMeta(String tenant);
	List<Object> findCapacitiesByAggregation(String tenant, SessionBoard board, List<String> teamIds, String groupBy);
	Map<String, Object> searchUsers(Map<String, Object> requestBody) throws Exception;
}
