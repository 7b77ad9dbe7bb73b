/*
 * Pairs an option id with its title; Lombok adds a builder plus empty and all-field constructors.
 */
package com.bradevan.safe.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One allowed option of a system field. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldOptionDTO {
	private String id;
	private String title;
}
