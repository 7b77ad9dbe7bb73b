package com.bradevan.safe.service;

import com.bradevan.safe.vos.KanbanBoardsViewDTO;

/**
 * Kanban-specific board collaboration reads and board grouping update.
 */
public interface KanbanBoardCollaborationService {

	/**
	 * Get the Kanban boards of a release train, grouped by Kanban group.
	 */
	KanbanBoardsViewDTO getKanbanBoardsView(String releaseTrainId, String viewType, boolean isArchive, Integer level) throws Exception;

	/**
	 * Assign or clear a Kanban board's group.
	 */
	void setKanbanBoardGroup(String kanbanBoardId, String kanbanGroupId) throws Exception;
}
