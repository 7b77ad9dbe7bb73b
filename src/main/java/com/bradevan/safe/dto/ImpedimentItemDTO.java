/*
 * Describes one impediment for display; even its age in weeks is a string.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImpedimentItemDTO {
	private String id;
	private String key;
	private String title;
	private String teamName;
	private String sprintName;
	private String severity;
	private String ageInWeeks;
}
