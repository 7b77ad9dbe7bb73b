/*
 * Carries no id of its own and is held inside Lane and FilterCriteria; both fields start null.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Rules joined by a condition ("AND"/"OR") that pick the items of a lane.
 */
@Getter
@Setter
public class Criteria {

	private String condition;

	private List<CriteriaRule> rules;

}
