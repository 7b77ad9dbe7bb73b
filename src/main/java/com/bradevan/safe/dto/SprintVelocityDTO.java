/*
 * Gives one sprint's velocity as a double, with its dates as strings and a status.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SprintVelocityDTO {
	private String sprintId;
	private String startDate;
	private String endDate;
	private String sprintTitle;
	private double velocity;
	private String status;
}
