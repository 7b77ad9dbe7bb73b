/*
 * totalCount is a long that counts all boards, while data holds only the current page.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One page of program boards and the total count. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProgramBoardResponseDTO {
	private List<ProgramBoardDTO> data;
	private long totalCount;

	/**
	 * One board row; its counts are longs and lastUpdated is a preformatted string.
	 */
	@Getter
	@Setter
	public static class ProgramBoardDTO {
		private String id;
		private String name;
		private String status;
		private long dependenciesCount;
		private long featuresCount;
		private String lastUpdated;
	}
}
