/*
 * Carries a theme import: the rows to load plus ids that name where they go.
 */
package com.bradevan.safe.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Rows of a theme import and where they go: a collection, a view, a session or a session board. */
@Getter
@Setter
public class ThemeImportDTO {
	private String collectionId;
	private String viewKey;
	private String sessionId;
	private String sessionBoardId;
	private String syncId;
	private String importType;
	private String objectiveGroupId;
	/**
	 * Each row maps a column name to its raw, untyped value.
	 */
	private List<Map<String, Object>> rows;
}
