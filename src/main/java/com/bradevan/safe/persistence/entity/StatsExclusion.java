/*
 * Records which items are excluded from statistics for one session and view type, with the items
 * held in an untyped map. Unknown JSON properties are ignored when reading, so extra input fields
 * don't fail parsing, and each stored field carries @PushField.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;

import java.util.Map;

@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatsExclusion extends BaseEntity {
		
	@PushField
	private Map<String, Object> excludedItems;
	@PushField
	private String sessionId;
	@PushField
	private String viewType;
	
	/**
	 * Stores the values as given with no checks; the caller's map is held directly, not copied.
	 */
	public StatsExclusion(Map<String, Object> excludedItems, String sessionId, String viewtype) {
		this.excludedItems = excludedItems;
		this.sessionId = sessionId;
		this.viewType = viewtype;
	}

	public StatsExclusion() {
		
	}

	public Map<String, Object> getExcludedItems() {
		return this.excludedItems;
	}

	public void setExcludedItems(Map<String, Object> excludedItems) {
		this.excludedItems = excludedItems;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getViewType() {
		return this.viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

}
