/*
 * Plain request holder for a fetch call. It carries release train, board and roadmap ids, paging
 * values, grouping options, a filter and per-group item info, with getters and setters only and no
 * logic or validation.
 */
package com.bradevan.safe.api.dto;

import java.util.List;
import java.util.Map;

public class RTFetchServiceRequestDTO {

    private String releaseTrainId;
    /**
     * A primitive int, so it reads 0 when the request leaves it out.
     */
    private int hierachLevel;
    private String boardId;	
    /**
     * Paging values are strings, so parsing them and handling missing or non-numeric values falls
     * to the code that reads this request.
     */
    private String pageStart;
    private String pageSize;
    private String requestId;
    /**
     * Elements are untyped; their runtime type depends on how the request was built or
     * deserialized.
     */
    private List<Object> groupIds;
    /**
     * A primitive boolean, so it is false when absent.
     */
    private boolean fetchGroupItems;
    private String groupBy;
    private String groupType;
    private String groupValueType;
    /**
     * Kept as a raw Object; any structure is interpreted by the reader, not here.
     */
    private Object filter;
    private String optionType;
    private String roadmapId;

    /**
     * Null when not sent, so readers must check it before iterating.
     */
    private List<String> excludeGroupIds;

    /**
     * Keyed by Object, so a lookup matches only an equal key of the same runtime type. For
     * example, the String "1" and the Integer 1 are different keys.
     */
    private Map<Object, BacklogGroupItemsInfoDTO> backlogGroupItemsInfo;

    public Map<Object, BacklogGroupItemsInfoDTO> getBacklogGroupItemsInfo() {
        return backlogGroupItemsInfo;
    }

    public void setBacklogGroupItemsInfo(Map<Object, BacklogGroupItemsInfoDTO> backlogGroupItemsInfo) {
        this.backlogGroupItemsInfo = backlogGroupItemsInfo;
    }
    
    public Object getFilter() {
    	return filter;
    }
    
    public void setFilter(Object filter) {
    	this.filter = filter;
    }

    public int getHierachLevel() {
        return hierachLevel;
    }

    public void setHierachLevel(int hierachLevel) {
        this.hierachLevel = hierachLevel;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public List<Object> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Object> groupIds) {
        this.groupIds = groupIds;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public boolean isFetchGroupItems() {
        return fetchGroupItems;
    }

    public void setFetchGroupItems(boolean fetchGroupItems) {
        this.fetchGroupItems = fetchGroupItems;
    }

    public String getReleaseTrainId() {
        return releaseTrainId;
    }

    public void setReleaseTrainId(String releaseTrainId) {
        this.releaseTrainId = releaseTrainId;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getPageStart() {
        return pageStart;
    }

    public void setPageStart(String pageStart) {
        this.pageStart = pageStart;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupValueType() {
        return groupValueType;
    }

    public void setGroupValueType(String groupValueType) {
        this.groupValueType = groupValueType;
    }

  public String getOptionType() {
    return optionType;
  }

  public void setOptionType(String optionType) {
    this.optionType = optionType;
  }

    public String getRoadmapId() {
        return roadmapId;
    }

    public void setRoadmapId(String roadmapId) {
        this.roadmapId = roadmapId;
    }

    public List<String> getExcludeGroupIds() {
        return excludeGroupIds;
    }

    public void setExcludeGroupIds(List<String> excludeGroupIds) {
        this.excludeGroupIds = excludeGroupIds;
    }
    
}
