/*
 * Holds a page of rows as untyped objects, with lastRow and totalCount; groups stays null unless
 * it is set separately.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One grid page of the dependency explorer, or its groups when grouped. */
@Getter
@Setter
@NoArgsConstructor
public class DependencyExplorerResponseDTO {
	private List<Object> data;
	private int lastRow;
	private int totalCount;
	private List<GroupInfo> groups;

	/**
	 * Leaves groups null, so a grouped answer must fill it through its setter.
	 */
	public DependencyExplorerResponseDTO(List<Object> data, int lastRow, int totalCount) {
		this.data = data;
		this.lastRow = lastRow;
		this.totalCount = totalCount;
	}

	/**
	 * One group: its key, its value and how many rows it holds; Lombok adds both constructors.
	 */
	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class GroupInfo {
		private String key;
		private String value;
		private int count;
	}
}
