/*
 * Holds a request's fields as plain getters and setters: a list of item ids, train, board and
 * account identifiers, a flag, two integers and an iteration map, with no checks or defaults.
 */
package com.bradevan.safe.dto;

import java.util.List;
import java.util.Map;

public class BacklogItemChildrenCountsRequestDTO {

    private String releaseTrainId;
    /**
     * The setter stores the caller's own list and the getter hands that same reference back, so
     * later changes through either side show up here.
     */
    private List<String> itemIds;
    /**
     * Boxed, so an unset value is null rather than false; unboxing it in a condition without a
     * null check throws NullPointerException.
     */
    private Boolean countsOnly;
    private Integer iterationPathDates;
    private Integer datePreference;
    private String boardId;
    private String almAccountType;

    /**
     * Values are typed Object, so readers must cast each one to the type they expect.
     */
    private Map<String, Object> tfsIterationMap;

    public String getReleaseTrainId() {
        return releaseTrainId;
    }

    public void setReleaseTrainId(String releaseTrainId) {
        this.releaseTrainId = releaseTrainId;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    public Boolean getCountsOnly() {
        return countsOnly;
    }

    public void setCountsOnly(Boolean countsOnly) {
        this.countsOnly = countsOnly;
    }

    public Integer getIterationPathDates() {
        return iterationPathDates;
    }

    public void setIterationPathDates(Integer iterationPathDates) {
        this.iterationPathDates = iterationPathDates;
    }

    public Integer getDatePreference() {
        return datePreference;
    }

    public void setDatePreference(Integer datePreference) {
        this.datePreference = datePreference;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getAlmAccountType() {
        return almAccountType;
    }

    public void setAlmAccountType(String almAccountType) {
        this.almAccountType = almAccountType;
    }

    public Map<String, Object> getTfsIterationMap() {
        return tfsIterationMap;
    }

    public void setTfsIterationMap(Map<String, Object> tfsIterationMap) {
        this.tfsIterationMap = tfsIterationMap;
    }
}
