package com.bradevan.safe.service;

import com.bradevan.safe.enums.KanbanEventType;
import com.bradevan.safe.persistence.entity.KanbanActivity;
import com.bradevan.safe.vos.KanbanActivityDTO;

import java.util.List;

/**
 * Records and pages kanban activity events. The two recordKanbanActivity overloads differ by
 * arity: the seven-argument form carries item, column-move and assignee data, and the
 * three-argument form carries only a details string for column or board events.
 */
public interface KanbanActivityService {

    /**
     * Record a kanban activity event.
     *
     * @param workspaceId the workspace ID
     * @param eventType   the kanban event type
     * @param itemId      the item ID (card ID)
     * @param fromColumn  the original column ID
     * @param toColumn    the destination column ID
     * @param assigneeId  the assignee ID
     * @param userId      the user who triggered the event
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanActivity(String workspaceId, KanbanEventType eventType,
            String itemId, String fromColumn, String toColumn,
            String assigneeId, String userId);

    /**
     * Simplified method for recording column/board-level events.
     *
     * @param workspaceId the workspace ID
     * @param eventType   the kanban event type
     * @param details     the event details
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanActivity(String workspaceId, KanbanEventType eventType, String details);

    /**
     * Simplified method for recording card/item-level events.
     *
     * @param workspaceId the workspace ID
     * @param eventType   the kanban event type
     * @param itemId      the card/item ID
     * @param columnId    the column where the item is located
     * @param userId      the user who triggered the event
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanItemEvent(String workspaceId, KanbanEventType eventType,
            String itemId, String columnId, String userId);

    /**
     * Record a bulk card move event.
     *
     * @param workspaceId     the workspace ID
     * @param itemIds         list of item IDs that were moved
     * @param toColumn        the destination column ID
     * @param userId          the user who triggered the event
     * @return the saved KanbanActivity entity
     */
    KanbanActivity recordKanbanBulkMove(String workspaceId, List<String> itemIds, String toColumn, String userId);

    /**
     * Fetch a page of kanban activities for a workspace.
     *
     * @param workspaceId the workspace ID
     * @param page        the page to fetch
     * @param pageSize    number of items per page
     * @return list of kanban activity DTOs
     */
    List<KanbanActivityDTO> getKanbanActivity(String workspaceId, int page, int pageSize, Long fromTime, Long toTime);
}
