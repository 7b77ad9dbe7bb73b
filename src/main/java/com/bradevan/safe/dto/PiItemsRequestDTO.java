package com.bradevan.safe.dto;

import java.util.List;

/**
 * DTO for bulk fetching PI items by IDs.
 */
public class PiItemsRequestDTO {

    /**
     * List of item IDs to fetch
     */
    private List<String> itemIds;

    /**
     * Optional board ID of the items
     */
    private String boardId;

    /**
     * Whether to remove logs from the response
     */
    private boolean removedLogs;

    /**
     * Null until set: there is no default list, so callers must check before iterating.
     */
    public List<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    /**
     * A primitive, so a request that leaves it out reads as false.
     */
    public boolean isRemovedLogs() {
        return removedLogs;
    }

    public void setRemovedLogs(boolean removedLogs) {
        this.removedLogs = removedLogs;
    }
}
