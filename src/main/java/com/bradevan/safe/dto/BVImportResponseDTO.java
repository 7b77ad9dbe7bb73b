/*
 * Reports whether an import succeeded, with a message and the count of processed rows.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BVImportResponseDTO {
	private boolean success;
	private String message;
	private int processedRows;
}
