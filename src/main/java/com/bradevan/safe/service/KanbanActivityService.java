package com.bradevan.safe.service;

import com.bradevan.safe.enums.KanbanEventType;
import com.bradevan.safe.persistence.entity.KanbanActivity;
import com.bradevan.safe.vos.KanbanActivityDTO;

import java.util.List;

/**
 * Records and pages kanban activity events. The two recordKanbanActivity overloads differ by
 * arity: the seven-argument form carries item and column-move data and a details string, and the
 * three-argument form carries only a details string for column or board events.
 */
public interface KanbanActivityService {

    /**
     * Record a kanban activity event.
     *
     * @param kanbanBoardId     the kanban board ID
     * @param eventType         the kanban event type
     * @param kanbanItemKey     the item key (card key)
     * @param kanbanItemTitle   the item title
     * @param fromLaneName      the original column name
     * @param toLaneName        the destination column name
     * @param kanbanEventDetail the event details
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanActivity(String kanbanBoardId, KanbanEventType eventType,
            String kanbanItemKey, String kanbanItemTitle, String fromLaneName,
            String toLaneName, String kanbanEventDetail);

    /**
     * Simplified method for recording column/board-level events.
     *
     * @param kanbanBoardId     the kanban board ID
     * @param eventType         the kanban event type
     * @param kanbanEventDetail the event details
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanActivity(String kanbanBoardId, KanbanEventType eventType, String kanbanEventDetail);

    /**
     * Simplified method for recording card/item-level events.
     *
     * @param kanbanBoardId the kanban board ID
     * @param eventType     the kanban event type
     * @param kanbanItemId  the card/item ID
     * @param fromLaneId    the original column ID
     * @param toLaneId      the destination column ID
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanItemEvent(String kanbanBoardId, KanbanEventType eventType,
            String kanbanItemId, String fromLaneId, String toLaneId);

    /**
     * Record a bulk card move event.
     *
     * @param kanbanBoardId   the kanban board ID
     * @param itemIds         list of item IDs that were moved
     * @param fromLaneId      the original column ID
     * @param toLaneId        the destination column ID
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanBulkMove(String kanbanBoardId, List<String> itemIds, String fromLaneId, String toLaneId);

    /**
     * Fetch a page of kanban activities for a kanban board.
     *
     * @param kanbanBoardId the kanban board ID
     * @param page          the page to fetch
     * @param pageSize      number of items per page
     * @return list of kanban activity DTOs
     */
    List<KanbanActivityDTO> getKanbanActivity(String kanbanBoardId, int page, int pageSize, Long fromTime, Long toTime);
}
