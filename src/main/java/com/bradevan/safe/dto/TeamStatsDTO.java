/*
 * Holds one team's figures for a PI board as a mutable bean. Counts are ints, while capacity, load
 * and point totals are doubles so fractional values are kept.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

/** Load, capacity and progress of one team on a PI board. */
@Getter
@Setter
public class TeamStatsDTO {
	private String teamId;
	private String teamName;
	private String teamColor;
	private double capacity;
	private double load;
	private int features;
	private int featuresDone;
	private int stories;
	private int storiesDone;
	private double storyPoints;
	private double storyPointsDone;
	/**
	 * Stored as given; nothing here derives it from the done and total counts.
	 */
	private double completionPercentage;
}
