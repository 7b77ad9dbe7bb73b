/*
 * Grants a role on the dashboard named by dashboardId to a user or a group, each held as a DB
 * reference.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * Access of a user or group to a dashboard; role e.g. "Editor".
 */
@Getter
@Setter
public class DashboardAccessRole extends BaseEntity {

	private String dashboardId;

	@DBRef
	private User user;

	@DBRef
	private Group group;

	private String role;

}
