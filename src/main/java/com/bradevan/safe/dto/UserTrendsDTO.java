/*
 * Holds three parallel lists, each read by the same index: the period label, its active user count
 * and its growth rate.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Active users per period and the growth rate from the period before. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserTrendsDTO {
	private List<String> periods;
	private List<Integer> activeUsers;
	private List<Double> growthRates;
}
