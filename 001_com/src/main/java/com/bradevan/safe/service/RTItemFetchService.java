/*
 * Declares read operations over backlog items: searching, paging, level- and group-based listing,
 * child counts, completion figures and streaming. Item ids appear in two forms, as BSON ObjectId
 * lists in the lookup methods and as hex strings in resolveGroupIdForItemTransition. The streaming
 * methods write directly to a caller-owned OutputStream instead of returning a collection.
 * prepareParams and fetchGroupItems turn an RTFetchServiceRequestDTO into the parameter map used
 * by the map-based queries.
 */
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

public interface RTItemFetchService {
    Map<String, Object> searchBacklogItems(HashMap<String, Object> param);

    Map<String, Object> getBacklogItems(HashMap<String, Object> param);

    Map<String, Object> getBacklogItemsIdsWithLevel(String backlog, HashMap<String, Object> params) throws Exception;

    Map<String, Object> getBacklogItemsWithLevel(String backlog, Map<String, Object> params) throws Exception;

    Map<String, Object> getBacklogItemsChildren(String backlogId, HashMap<String, Object> params) throws Exception;

    /**
     * parentIds selects whose children are counted. page, size, field and order are boxed values,
     * so any of them may be null.
     */
    Map<String, Object> getBacklogItemsChildrenCounts(String backlogId, List<String> parentIds, Integer page, Integer size, String field, String order, Map<String, Object> params) throws Exception;

    Map<String, Object> getTeamsWithLevel(String backlog, Map<String, Object> params) throws Exception;

    Map<String, Object> getBacklogGroupItems(String backlog, Map<String, Object> params) throws Exception;

    Map<String, Object> getBacklogGroupItemsMultiGroups(String backlog, HashMap<String, Object> params) throws Exception;

    List<BacklogItem> childBacklogItems(String id, List<ObjectId> itemIds);

    /**
     * Unlike most methods here, it declares no checked exception.
     */
    Map<String, Object> getBatchItemsCompletion(HashMap<String, Object> params);

    List<BacklogItem> findBacklogItemsByItemIdsIn(String id, List<ObjectId> itemIds);

    List<Status> findStatusEssentialsById(List<String> doneStatusIds);

    /**
     * Takes backlog ids as Strings, whereas the neighbouring finders take ObjectId lists.
     */
    List<BacklogItem> fetchBacklogItemsByIds(List<String> backlog) throws Exception;

    /**
     * Paged form of findBacklogItemsByItemIdsIn, with page and size as boxed Integers.
     */
    List<BacklogItem> findBacklogItemsByItemIdsInPaginated(String backlog, Integer page, Integer size, List<ObjectId> itemIds);

    /**
     * The DTO parameter is named objectMapper. skip and limit are primitive ints, so they cannot
     * be null, and they bound the slice written for the given groupId.
     */
    void streamBacklogItems(OutputStream outputStream, RTFetchServiceRequestDTO objectMapper, String groupId, int skip, int limit) throws IOException, Exception;
     void streamBacklogItemsGrouped(RTFetchServiceRequestDTO requestDTO , OutputStream outputStream) throws Exception;
    /**
     * groupIds is an untyped Object, and the caller passes in resultMap alongside the DTO.
     */
    Map<String, Object> fetchGroupItems(RTFetchServiceRequestDTO requestDTO, Object groupIds, Map<String, Object> resultMap) throws Exception;

    Map<String, Object> prepareParams(RTFetchServiceRequestDTO requestDTO, Object groupId);

    List<BacklogItem> fetchParentItemsFromBacklog(List<BacklogItem> fetchItems,String backlogId) throws Exception;

    /**
     * All ids arrive as hex strings, plus a typeFilter string.
     */
    Map<String, Object> resolveGroupIdForItemTransition(String itemHexId, String sourceGroupHexId, String targetGroupHexId, String backlogHexId,String typeFilter) throws Exception;
}
