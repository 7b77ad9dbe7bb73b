package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.KanbanGroup;
import com.bradevan.safe.vos.KanbanGroupDTO;

import java.util.List;

/**
 * Service for Kanban board groups.
 */
public interface KanbanGroupService {

	/**
	 * Get Kanban groups.
	 */
	List<KanbanGroup> getKanbanGroups() throws Exception;

	/**
	 * Get Kanban groups for management.
	 */
	List<KanbanGroupDTO> getKanbanGroupsForManage() throws Exception;

	/**
	 * Save a Kanban group.
	 */
	KanbanGroup saveKanbanGroup(KanbanGroup kanbanGroup) throws Exception;

	/**
	 * Delete a Kanban group.
	 */
	int deleteKanbanGroup(String kanbanGroupId) throws Exception;

	/**
	 * Persist a new order of Kanban groups.
	 */
	void reorderKanbanGroups(List<String> kanbanGroupIds) throws Exception;
}
