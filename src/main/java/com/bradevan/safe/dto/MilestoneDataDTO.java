/*
 * The feature, objective and blocking dependency counts are ints kept apart from the id lists;
 * they are set independently, so nothing here keeps them equal to the list sizes.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** One milestone of the PI board statistics; dates are formatted strings. */
@Getter
@Setter
public class MilestoneDataDTO {
	private String milestoneId;
	private String title;
	private String itemType;
	private String startDate;
	private String endDate;
	private String milestoneDate;
	private String plannedDate;
	private String actualDate;
	private String status;
	private String riskLevel;
	private List<String> linkedFeatureIds;
	private List<String> linkedObjectives;
	private int featuresCount;
	private int objectivesCount;
	private int blockingDependenciesCount;
}
