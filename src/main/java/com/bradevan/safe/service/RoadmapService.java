package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Roadmap board data, smart-report data, progress data and unlinking of backlog items from a
 * board.
 */
public interface RoadmapService {
	
	public Map<String, Object> getRoadMapDataForSmartReport(String roadmapId, String boardKey);
	public HashMap<String,Object> getroadMapBoardData(String boardKey, String accessToken);
	public Item updateTeamContainer(Item item);
	
	public boolean unlinkBacklogItemsFromBoard(String boardKey, String itemId, List<String> deletableItemIds);
	public Map<String, Object> createDataForRoadmapsProgress(Map<String, Object> params) throws Exception;
	}
