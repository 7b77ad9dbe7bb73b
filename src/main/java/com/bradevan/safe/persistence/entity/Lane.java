/*
 * Kanban lane layout: placement, colours, size limits, the lanes that may pass items in, mappings
 * to other boards, and the rule set choosing its items.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A lane (column or row) of a kanban board; lanes nest through parentLaneId.
 */
@Getter
@Setter
public class Lane extends BaseEntity {

	private String name;

	private String boardId;

	private String parentLaneId;

	private String split;

	private String orientation;

	private String sortBy;

	private String headerColor;

	private String titleColor;

	private String containerColor;

	/**
	 * Primitive ints, like level, columns, minColumns and wipLimit, default to 0 when unset.
	 */
	private int index;

	private int level;

	private int columns;

	private int minColumns;

	private int wipLimit;

	private String[] receiveItemsFromLanes;

	private List<Map<String, String>> otherKanbanMappings;

	/** Which items the lane takes. */
	private Criteria criteria;

	public Lane() {
	}

	public Lane(String id) {
		super(id);
	}
}
