/*
 * Lists Kanban activity kinds. getCode returns the constant name, so renaming a constant changes
 * the code that gets stored.
 */
package com.bradevan.safe.enums;

/**
 * Kinds of activity recorded on a Kanban board; the code is stored on the activity.
 */
public enum KanbanEventType {

	KANBAN_BOARD_RENAMED,
	KANBAN_LANE_ADDED,
	KANBAN_LANE_UPDATED,
	KANBAN_LANE_DELETED,
	KANBAN_ITEM_MOVED,
	KANBAN_ITEMS_BULK_MOVED,
	KANBAN_ITEM_REMOVED,
	KANBAN_PARTICIPANT_ADDED,
	KANBAN_PARTICIPANT_REMOVED;

	public String getCode() {
		return name();
	}
}
