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
    Map<String, Object> getBacklogItemsIdsWithLevel(String levelName, HashMap<String, Object> reqParams) throws Exception;
    Map<String, Object> getBacklogItemsWithLevel(String levelName, Map<String, Object> reqParams) throws Exception;
    Map<String, Object> getBacklogItemsChildren(String parentId, HashMap<String, Object> reqParams) throws Exception;
    Map<String, Object> getBacklogItemSubtree(HashMap<String, Object> reqParams) throws Exception;
    /**
     * skip and limit page over parentIds; sortBy and sortOrder are passed as raw strings.
     */
    Map<String, Object> getBacklogItemsChildrenCounts(
            String boardId,
            List<String> parentIds,
            Integer skip,
            Integer limit,
            String sortBy,
            String sortOrder,
            Map<String, Object> reqParams) throws Exception;
    Map<String, Object> getTeamsWithLevel(String type, Map<String, Object> reqParams) throws Exception;
    public Map<String, Object> getBacklogGroupItems(String boardId, Map<String, Object> reqParams ) throws Exception;
    /**
     * Two declarations share this line; childBacklogItems resolves items by ObjectId within one
     * board.
     */
    Map<String, Object> getBacklogGroupItemsMultiGroups(String boardId, HashMap<String, Object> reqParams) throws Exception;     public List<BacklogItem> childBacklogItems( String boardId, List<ObjectId> itemIds);
    public Map<String, Object> getBatchItemsCompletion(HashMap<String, Object> requestBody);
    List<BacklogItem> findBacklogItemsByItemIdsIn(String boardId, List<ObjectId> itemIds);
    public List<Status> findStatusEssentialsById(List<String> ids);
    Map<String, Object> getOkrFilterCatalog(List<String> boardIds);
    Map<String, Object> getOkrFilterFieldValues(List<String> boardIds, String field);
    List<BacklogItem> fetchBacklogItemsByIds(List<String> ids) throws Exception;
    /**
     * Paged form of findBacklogItemsByItemIdsIn using skip and limit.
     */
    List<BacklogItem> findBacklogItemsByItemIdsInPaginated(String boardId, Integer skip,Integer limit, List<ObjectId> itemIds);
    /**
     * Output goes to outputStream instead of a return value; format, batchSize and chunkSize
     * control how it is written.
     */
    void streamBacklogItems(OutputStream outputStream,
            RTFetchServiceRequestDTO request,
            String format,
            int batchSize,
            int chunkSize
            ) throws IOException, Exception;
    void streamBacklogItemsGrouped(RTFetchServiceRequestDTO request, OutputStream out) throws Exception;
    public Map<String, Object> fetchGroupItems(RTFetchServiceRequestDTO request, Object group, Map<String, Object> response) throws Exception;
    public Map<String, Object> prepareParams(RTFetchServiceRequestDTO request, Object group);
    List<BacklogItem> fetchParentItemsFromBacklog(List<BacklogItem> items, String sourceField) throws Exception;
    /**
     * Takes both the current group and the target group, plus a status, to work out the group for
     * an item transition.
     */
    Map<String, Object> resolveGroupIdForItemTransition(String boardId, String itemId, String groupId, String toGroupId, String statusId) throws Exception;
    
}
