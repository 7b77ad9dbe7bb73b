/*
 * linkedItems, affectedTeams and affectedSprints are declared as Collection, so any list or set
 * can be assigned; riskScore is an int that defaults to zero.
 */
package com.bradevan.safe.dto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/** One risk of the PI board statistics. */
@Getter
@Setter
public class RiskDataDTO {
	private String riskId;
	private String key;
	private String title;
	private String status;
	private String level;
	private String severity;
	private int riskScore;
	private boolean hasMitigation;
	private String mitigation;
	private String area;
	private String planningImpact;
	private Collection<String> linkedItems;
	private Collection<String> affectedTeams;
	private Collection<String> affectedSprints;
}
