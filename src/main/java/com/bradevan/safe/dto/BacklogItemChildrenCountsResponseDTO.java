/*
 * Wraps a map of child counts for backlog items; Lombok adds empty and all-field constructors.
 */
package com.bradevan.safe.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BacklogItemChildrenCountsResponseDTO {
	private Map<String, Object> counts;
}
