package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares the operations that change backlog items and milestones: saving, archiving and
 * deleting, kanban moves, removing lanes, boards and parents, linking and relations between items,
 * single-field updates, section relations and Jira link work. Most take a request map and return a
 * result map. Only some declare checked exceptions.
 */
public interface RTItemOperationsService {
	Map<String, Object> archieveMilestone(HashMap<String, Object> reqParams);
    Map<String, Object> archieveBacklogItems(HashMap<String, Object> reqParams);
	Map<String, Object> saveItem(HashMap<String, Object> requestBody);
	public Map<String, Object> almSyncItem(HashMap<String, Object> requestBody);
	public Map<String, Object> fetchLiveItemDescription(String itemId);
	public Map<String, Object> deleteItem(HashMap<String, Object> requestBody) throws Exception;
	public Map<String, Object> moveKanbanItem(HashMap<String, Object> requestBody);
	/**
	 * Removes the lane laneId from the item and sets the item's sequence on the kanban board
	 * kanbanId.
	 */
	public Map<String, Object> removeKanbanLaneFromItem(String itemId, String laneId, String kanbanId, Double sequence);
	Map<String, Object> removeBoardFromItem(String itemId, List<String> boardsToRemove);
    /**
     * Removes the links to the items in itemIds that other items hold; a non-null releaseTrainId
     * limits this to the links of that release train.
     */
    void removeItemReferenceFromOtherItems(List<String> itemIds, String releaseTrainId) throws Exception;
    /**
     * The three Jira link operations take a ResyncParamsVO, and only removeLinkInJira declares a
     * checked exception.
     */
    void linkMultipleInJira(ResyncParamsVO reqParamsVO);
    /**
     * Also takes the affected work items and a String-to-String map as inputs.
     */
    void removeOldParentLinksInJira(ResyncParamsVO reqParamsVO, List<BacklogItem> workItems, Map<String, String> workItemsWithParentLinks);
    void removeLinkInJira(ResyncParamsVO reqParamsVO) throws Exception;
    public  Map<String, Object> saveMilestone(HashMap<String, Object> reqParams);
    public Map<String, Object> linkItemsWithBacklogItem(HashMap<String, Object> reqParams) throws Exception;
	public Map<String, Object> unlinkItemsWithBacklogItem(HashMap<String, Object> reqParams) throws Exception;
	Map<String, Object> fetchAttachedReleaseTrains(HashMap<String, Object> requestBody);
	Map<String, Object> createBacklogItemRelation(HashMap<String, Object> requestBody);
	Map<String, Object> removeBacklogItemRelation(HashMap<String, Object> requestBody);
	Map<String, Object> fetchBacklogItemRelation(HashMap<String, Object> requestBody);
	/**
	 * Unlike the map-based operations, this takes a typed request and returns the updated
	 * BacklogItem.
	 */
	BacklogItem updateItemField(RTItemsOperationsDTO request);
	public void removeSectionRelation(String id);
	public void reassignSectionRelation(String fromId, String toId);
	Map<String, Object> removeParentFromItem(String itemId, String releaseTrainId, String hierarchyLevelId);

}
