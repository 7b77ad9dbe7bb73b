/*
 * Describes one group on a kanban board by name, description, color and sort position. Its
 * constructors pass through to BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

/**
 * Represents a group within a kanban board.
 */
public class KanbanGroup extends BaseEntity {

	public KanbanGroup() {
		super();
	}

	/**
	 * Passes the id to the parent constructor. The group's own fields stay unset.
	 */
	public KanbanGroup(String id) {
		super(id);
	}

	private String kanbanGroupName;
	private String kanbanGroupDescription;
	private String kanbanGroupColor;
	/**
	 * As an int it defaults to 0, and nothing prevents two groups from sharing a value.
	 */
	private int kanbanGroupSortOrder; // position/sequence in the board view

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
}
