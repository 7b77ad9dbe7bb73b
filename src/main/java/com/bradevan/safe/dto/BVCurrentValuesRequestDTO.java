/*
 * Lists the item keys whose current values are requested.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BVCurrentValuesRequestDTO {
	private List<String> itemKeys;
}
