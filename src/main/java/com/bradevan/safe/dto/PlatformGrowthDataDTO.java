/*
 * month is a string label, while companies and users are long primitives, so they default to zero.
 */
package com.bradevan.safe.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Running company and user totals at the end of one month. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlatformGrowthDataDTO {
	private String month;
	private long companies;
	private long users;
}
