/*
 * Captures one change event of an item. It holds the item's ids in several systems, the event
 * time, maps of changed, meta and static fields, and the team containers and their relations at
 * that moment. Only the tenant constructor creates the meta map; the no-argument form leaves it
 * null, so callers must set it before putting into it.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.change.stream.model.TeamContainerMirror;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One change event of an item, stored in a time-series collection for flow (CFD) reports.
 */
@Getter
@Setter
public class TimeSeriesLog extends BaseEntity {

	private String itemId;

	private ItemType itemType;

	private Date eventTime;

	private String title;

	private String key;

	private String almId;

	private String almKey;

	private String almType;

	private String jiraKey;

	private String tfsId;

	private Map<String, Object> changes;

	private Map<String, Object> meta;

	private Map<String, Object> staticFields;

	private List<TeamContainerMirror> teamContainers;

	private List<BaseItemLink> teamContainerRelations;

	/**
	 * Names the kind of record the event belongs to; Spring Data stores an enum by its name.
	 */
	public enum ItemType {
		ITEM, BACKLOG_ITEM, BASE_ITEM, BASE_ITEM_LINK, ITEM_LINK, ITEM_JIRA_DEPENDENCY, RISK, RISK_REGISTER, SOLUTION_BOARD
	}

	public TimeSeriesLog() {
		super();
	}

	/** The tenant goes into meta too: the time-series queries select on meta.tenant. */
	public TimeSeriesLog(String tenant) {
		this.tenant = tenant;
		this.meta = new HashMap<>();
		this.meta.put("tenant", tenant);
	}
}
