/*
 * Saves a named selection of items, each a free-form map, for one user and session.
 */
package com.bradevan.safe.persistence.entity;

import java.util.ArrayList;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WsjfFilterCriteria extends BaseEntity {

	private String title;

	private String sessionId;

	private String userId;

	private ArrayList<Map<String, Object>> selectedItems;
}
