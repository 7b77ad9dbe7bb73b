/*
 * Holds one integer limit for a team and sprint pair within a session.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TeamSprintDependencyLimit extends BaseEntity {

	private String sessionId;

	private String teamId;

	private String sprintId;

	private Integer limit;
}
