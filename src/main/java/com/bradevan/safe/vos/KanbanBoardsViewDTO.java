/*
 * Groups board summaries for display: the list of groups, boards filed under a string key per
 * group, and boards with no group.
 */
package com.bradevan.safe.vos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KanbanBoardsViewDTO {
    private List<KanbanGroupDTO> kanbanGroups = new ArrayList<KanbanGroupDTO>();
    /**
     * A LinkedHashMap keeps its keys in insertion order, so groups come out in the order boards
     * were filed.
     */
    private Map<String, List<KanbanBoardListItemDTO>> kanbanBoardsByGroup = new LinkedHashMap<String, List<KanbanBoardListItemDTO>>();
    /**
     * Empty by default, like the other two collections, so the getters return non-null values
     * until a setter replaces them.
     */
    private List<KanbanBoardListItemDTO> kanbanUngroupedBoards = new ArrayList<KanbanBoardListItemDTO>();

    public List<KanbanGroupDTO> getKanbanGroups() {
        return kanbanGroups;
    }

    public void setKanbanGroups(List<KanbanGroupDTO> kanbanGroups) {
        this.kanbanGroups = kanbanGroups;
    }

    public Map<String, List<KanbanBoardListItemDTO>> getKanbanBoardsByGroup() {
        return kanbanBoardsByGroup;
    }

    public void setKanbanBoardsByGroup(Map<String, List<KanbanBoardListItemDTO>> kanbanBoardsByGroup) {
        this.kanbanBoardsByGroup = kanbanBoardsByGroup;
    }

    public List<KanbanBoardListItemDTO> getKanbanUngroupedBoards() {
        return kanbanUngroupedBoards;
    }

    public void setKanbanUngroupedBoards(List<KanbanBoardListItemDTO> kanbanUngroupedBoards) {
        this.kanbanUngroupedBoards = kanbanUngroupedBoards;
    }
}
