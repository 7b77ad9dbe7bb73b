package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Status;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Read-side access to backlog items, groups, teams and statuses for a board. Most methods take a
 * loose parameter map rather than a typed request.
 */
public interface RTItemFetchService {
    Map<String, Object> searchBacklogItems( HashMap<String, Object> reqParams);
    Map<String, Object> getBacklogItems( HashMap<String, Object> reqParams);
    Map<String, Object> getBacklogItemsIdsWithLevel(String releaseTrainId, HashMap<String, Object> reqParams) throws Exception;
    Map<String, Object> getBacklogItemsWithLevel(String releaseTrainId, Map<String, Object> reqParams) throws Exception;
    Map<String, Object> getBacklogItemsChildren(String releaseTrainId, HashMap<String, Object> reqParams) throws Exception;
    Map<String, Object> getBacklogItemSubtree(HashMap<String, Object> reqParams) throws Exception;
    /**
     * Counts the planned and unplanned children of each item in itemIds; iterationPathDates,
     * datePreference, almAccountType and tfsIterationMap decide when a TFS child counts as planned.
     */
    Map<String, Object> getBacklogItemsChildrenCounts(
            String releaseTrainId,
            List<String> itemIds,
            Integer iterationPathDates,
            Integer datePreference,
            String boardId,
            String almAccountType,
            Map<String, Object> tfsIterationMap) throws Exception;
    Map<String, Object> getTeamsWithLevel(String releaseTrainId, Map<String, Object> reqParams) throws Exception;
    public Map<String, Object> getBacklogGroupItems(String artId, Map<String, Object> reqParams ) throws Exception;
    /**
     * Two declarations share this line; childBacklogItems resolves items by ObjectId within one
     * release train.
     */
    Map<String, Object> getBacklogGroupItemsMultiGroups(String releaseTrainId, HashMap<String, Object> reqParams) throws Exception;     public List<BacklogItem> childBacklogItems( String rtId, List<ObjectId> itemIds);
    public Map<String, Object> getBatchItemsCompletion(HashMap<String, Object> requestBody);
    List<BacklogItem> findBacklogItemsByItemIdsIn(String rtId, List<ObjectId> itemIds);
    public List<Status> findStatusEssentialsById(List<String> ids);
    Map<String, Object> getOkrFilterCatalog(List<String> boardIds);
    Map<String, Object> getOkrFilterFieldValues(List<String> boardIds, String field);
    List<BacklogItem> fetchBacklogItemsByIds(List<String> ids) throws Exception;
    /**
     * Paged form of findBacklogItemsByItemIdsIn using a page size and a zero-based page number.
     */
    List<BacklogItem> findBacklogItemsByItemIdsInPaginated(String rtId, Integer size,Integer page, List<ObjectId> itemIds);
    /**
     * Output goes to outputStream instead of a return value; pages of batchSize items are
     * written with a pause of sleepTimeMs between them.
     */
    void streamBacklogItems(OutputStream outputStream,
            RTFetchServiceRequestDTO request,
            String releaseTrainId,
            int sleepTimeMs,
            int batchSize
            ) throws IOException, Exception;
    void streamBacklogItemsGrouped(RTFetchServiceRequestDTO request, OutputStream out) throws Exception;
    public Map<String, Object> fetchGroupItems(RTFetchServiceRequestDTO request, Object group, Map<String, Object> params) throws Exception;
    public Map<String, Object> prepareParams(RTFetchServiceRequestDTO request, Object group);
    List<BacklogItem> fetchParentItemsFromBacklog(List<BacklogItem> items, String releaseTrainId) throws Exception;
    /**
     * Works out the group of the item under the grouping targetGroupBy; targetState is not read.
     */
    Map<String, Object> resolveGroupIdForItemTransition(String itemId, String releaseTrainId, String targetState, String targetGroupBy, String boardId) throws Exception;
    
}
