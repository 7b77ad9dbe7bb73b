/*
 * Reports whether the batch type is enabled; the Boolean wrapper allows null as well as true and
 * false.
 */
package com.bradevan.safe.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BatchTypeStatusResponseDTO {
	private Boolean batchTypeEnabled;
}
