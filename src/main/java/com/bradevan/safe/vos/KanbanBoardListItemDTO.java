/*
 * Holds the summary of one kanban board for a list: its key, name, group id, time of last activity
 * and participants.
 */
package com.bradevan.safe.vos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KanbanBoardListItemDTO {
    private String id;
    private String kanbanBoardKey;
    private String kanbanBoardName;
    private String kanbanGroupId;
    private Date kanbanLastActivityOn;
    /**
     * Starts as an empty list, so a new DTO returns a non-null list and callers can add
     * participants straight away; setKanbanParticipants replaces it, and accepts null.
     */
    private List<KanbanParticipantDTO> kanbanParticipants = new ArrayList<KanbanParticipantDTO>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKanbanBoardKey() {
        return kanbanBoardKey;
    }

    public void setKanbanBoardKey(String kanbanBoardKey) {
        this.kanbanBoardKey = kanbanBoardKey;
    }

    public String getKanbanBoardName() {
        return kanbanBoardName;
    }

    public void setKanbanBoardName(String kanbanBoardName) {
        this.kanbanBoardName = kanbanBoardName;
    }

    public String getKanbanGroupId() {
        return kanbanGroupId;
    }

    public void setKanbanGroupId(String kanbanGroupId) {
        this.kanbanGroupId = kanbanGroupId;
    }

    public Date getKanbanLastActivityOn() {
        return kanbanLastActivityOn;
    }

    public void setKanbanLastActivityOn(Date kanbanLastActivityOn) {
        this.kanbanLastActivityOn = kanbanLastActivityOn;
    }

    public List<KanbanParticipantDTO> getKanbanParticipants() {
        return kanbanParticipants;
    }

    public void setKanbanParticipants(List<KanbanParticipantDTO> kanbanParticipants) {
        this.kanbanParticipants = kanbanParticipants;
    }
}
