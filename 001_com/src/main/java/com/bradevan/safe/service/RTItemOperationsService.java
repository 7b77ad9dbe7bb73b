/*
 * Declares write operations on backlog items and milestones: save, delete, archive, kanban moves,
 * board and lane removal, item linking, relations and single-field updates. Nearly every operation
 * takes an untyped HashMap of request values and returns a String-keyed result map. The exceptions
 * are updateItemField, which takes a typed DTO and returns the updated BacklogItem, and
 * removeSectionRelation, which returns nothing.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface RTItemOperationsService {
    Map<String, Object> archieveMilestone(HashMap<String, Object> requestData);


    Map<String, Object> archieveBacklogItems(HashMap<String, Object> params);

    Map<String, Object> saveItem(HashMap<String, Object> params);
    Map<String, Object> deleteItem(HashMap<String, Object> params) throws Exception;
    Map<String, Object> moveKanbanItem(HashMap<String, Object> params);

    /**
     * Identifies the item by backlog, board and lane strings. The Double version can be null.
     */
    Map<String, Object> removeKanbanLaneFromItem(String backlog, String board, String lane, Double version);

    /**
     * Takes a list of board ids to remove from the item with the given id.
     */
    Map<String, Object> removeBoardFromItem(String id, List<String> board);

    /**
     * requestData here is a list of ids, not a map. The method declares a checked Exception.
     */
    void removeItemReferenceFromOtherItems(List<String> requestData, String backlog) throws Exception;

    /**
     * Driven by a ResyncParamsVO rather than a map, and returns nothing.
     */
    void linkMultipleInJira(ResyncParamsVO resyncParamsVO);

    Map<String, Object> saveMilestone(HashMap<String, Object> requestData);

    Map<String, Object> linkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception;

    Map<String, Object> unlinkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception;

    Map<String, Object> fetchAttachedReleaseTrains(HashMap<String, Object> params);

    Map<String, Object> createBacklogItemRelation(HashMap<String, Object> params);
    Map<String, Object> removeBacklogItemRelation(HashMap<String, Object> params);
    Map<String, Object> fetchBacklogItemRelation(HashMap<String, Object> params);

    public BacklogItem updateItemField(RTItemsOperationsDTO requestDTO);

    void removeSectionRelation(String id);
}
