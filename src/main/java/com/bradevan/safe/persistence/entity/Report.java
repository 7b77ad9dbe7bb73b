/*
 * Saved report definition: title, type, columns, filters, compared states, and the users and
 * groups it is shared with.
 */
package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A saved report: its columns, filters and, for comparison reports (type other than 0), the
 * states compared. urlKey is the key of its shared link.
 */
@Getter
@Setter
public class Report extends BaseEntity {

	private String title;

	/**
	 * Primitive, so an unset type reads as 0.
	 */
	private int type;

	private String urlKey;

	private String generatedId;

	private String clientTimeZone;

	/** Each column as a map with "header" and "value". */
	private List<HashMap<String, String>> selectedColumns;

	private HashMap<String, Object> filters;

	private List<String> comparisonStateKeys;

	@DBRef
	private List<State> comparisonStates;

	/** Ids of the users the report is shared with, each mapped to true. */
	private Map<String, Boolean> sharedWith;

	/** Ids of the groups the report is shared with. */
	private List<String> sharedWithGroups;

	/** The given hex ids as ObjectIds. */
	public List<ObjectId> getListAsObjectIds(List<String> ids) {
		List<ObjectId> objectIds = new ArrayList<>();
		if (ids != null) {
			for (String id : ids) {
				objectIds.add(new ObjectId(id));
			}
		}
		return objectIds;
	}
}
