/*
 * Stores one saved dependency explorer view, with its filters, context, chosen columns and
 * grouping all kept as strings.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A saved view of the dependency explorer; global, or bound to a context (contextType/contextId).
 */
@Getter
@Setter
public class DependencyExplorerFilter extends BaseEntity {

	private String title;

	private String description;

	/**
	 * JSON text of the filters.
	 */
	private String filters;

	/**
	 * JSON text of the context.
	 */
	private String context;

	/**
	 * Together with contextType, identifies the context the view is bound to when it is not
	 * global.
	 */
	private String contextId;

	private String contextType;

	private String selectedColumns;

	private String groupBy;

	private Boolean isGlobal;

	private Boolean isPrivate;

	private String userId;

}
