/*
 * Carries one grid fetch; startRow and endRow are int primitives, so an omitted window reads as
 * zero.
 */
package com.bradevan.safe.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Grid request of the dependency explorer: rows window, boards, filters, sorting and grouping. */
@Getter
@Setter
public class DependencyExplorerRequestDTO {
	private int startRow;
	private int endRow;
	private List<String> selectedBoards;
	private List<Map<String, Object>> selectedSolBoards;
	private List<Map<String, Object>> selectedOrgCollections;
	private Map<String, Object> crossOrgCollections;
	/**
	 * filters and targetFilters are free-form maps, so their keys are not checked here.
	 */
	private Map<String, Object> filters;
	private Map<String, Object> targetFilters;
	private List<SortModel> sortModel;
	private String groupBy;
	private String groupKey;

	/**
	 * One sort entry per column, holding the column id and its sort value.
	 */
	@Getter
	@Setter
	public static class SortModel {
		private String colId;
		private String sort;
	}
}
