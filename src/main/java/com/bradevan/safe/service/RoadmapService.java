/*
 * Declares roadmap board operations that assemble board and smart-report data for a session board
 * and request, change item team containers and backlog links, and compute progress figures from a
 * parameter map.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface RoadmapService {
	
	public Map<String, Object> getRoadMapDataForSmartReport(String sessionBoardId, String requestId);
	public HashMap<String,Object> getroadMapBoardData(String sessionBoardId, String requestId);
	public Item updateTeamContainer(Item item);
	
	public boolean unlinkBacklogItemsFromBoard(String boardId, String artId, List<String> backlogItemsIds);
	public Map<String, Object> createDataForRoadmapsProgress(Map<String, Object> params) throws Exception;
	}
