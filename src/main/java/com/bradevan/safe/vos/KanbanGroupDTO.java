/*
 * Copies a KanbanGroup entity's identity and display fields into a mutable bean and pairs them
 * with a board count that the caller supplies, because the count is not read from the entity.
 * Instances are built either by fromEntity or by the no-arg constructor plus setters.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.KanbanGroup;

/**
 * Lightweight DTO for exposing KanbanGroup data.
 */
public class KanbanGroupDTO {

    private String id;
    private String kanbanGroupName;
    private String kanbanGroupDescription;
    private String kanbanGroupColor;
    /**
     * Copied from the entity's sort order. A bean built through the no-arg constructor keeps 0
     * until setKanbanGroupSortOrder is called.
     */
    private int kanbanGroupSortOrder;
    /**
     * Number of boards considered part of this Kanban group.
     */
    private int kanbanBoardCount;

    /**
     * Returns null for a null entity, so mapping a list with nulls gives null entries instead of
     * an exception. The count is stored as given with no range check, so a caller passing 0 gets a
     * group that reports no boards.
     */
    public static KanbanGroupDTO fromEntity(KanbanGroup entity, int kanbanBoardCount) {
        if (entity == null)
            return null;

        KanbanGroupDTO dto = new KanbanGroupDTO();
        dto.id = entity.getId();
        dto.kanbanGroupName = entity.getKanbanGroupName();
        dto.kanbanGroupDescription = entity.getKanbanGroupDescription();
        dto.kanbanGroupColor = entity.getKanbanGroupColor();
        dto.kanbanGroupSortOrder = entity.getKanbanGroupSortOrder();
        dto.kanbanBoardCount = kanbanBoardCount;
        return dto;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKanbanGroupName() {
        return kanbanGroupName;
    }

    public void setKanbanGroupName(String kanbanGroupName) {
        this.kanbanGroupName = kanbanGroupName;
    }

    public String getKanbanGroupDescription() {
        return kanbanGroupDescription;
    }

    public void setKanbanGroupDescription(String kanbanGroupDescription) {
        this.kanbanGroupDescription = kanbanGroupDescription;
    }

    public String getKanbanGroupColor() {
        return kanbanGroupColor;
    }

    public void setKanbanGroupColor(String kanbanGroupColor) {
        this.kanbanGroupColor = kanbanGroupColor;
    }

    public int getKanbanGroupSortOrder() {
        return kanbanGroupSortOrder;
    }

    public void setKanbanGroupSortOrder(int kanbanGroupSortOrder) {
        this.kanbanGroupSortOrder = kanbanGroupSortOrder;
    }

    public int getKanbanBoardCount() {
        return kanbanBoardCount;
    }

    public void setKanbanBoardCount(int kanbanBoardCount) {
        this.kanbanBoardCount = kanbanBoardCount;
    }
}
