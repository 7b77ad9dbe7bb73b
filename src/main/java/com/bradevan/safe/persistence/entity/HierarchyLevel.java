/*
 * One numbered backlog level, holding references to the per-account ALM mappings.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * One level of a backlog hierarchy (level 0 is the top) with its mappings to the ALM accounts.
 */
@Getter
@Setter
public class HierarchyLevel extends BaseEntity {

	private String title;

	/**
	 * Boxed, so a level that was never set reads as null rather than 0.
	 */
	private Integer level;

	@DBRef
	private List<AlmHierarchyLevelMapping> almHierarchyLevelMappings;
}
