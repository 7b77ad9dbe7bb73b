/*
 * Grants a list of roles to a user or group on one target. getUserWorkSpaces in PlanServiceImpl
 * reads the raw user, group and workSpace references of these records from the workSpaceAccessRole
 * collection.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * The roles a user or group holds on a workspace, custom view, solution area or themes portfolio.
 */
@Getter
@Setter
public class WorkSpaceAccessRole extends BaseEntity {

	@DBRef
	private WorkSpace workSpace;

	@DBRef
	private User user;

	@DBRef
	private Group group;

	@DBRef
	private List<Role> roles;

	@DBRef
	private ObjectiveCustomView customView;

	@DBRef
	private SolutionArea solutionArea;

	/**
	 * Held as a plain id string, unlike the other targets, which are DBRef links.
	 */
	private String strategicThemesPortfolioId;
}
