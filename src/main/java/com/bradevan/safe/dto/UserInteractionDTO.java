/*
 * Holds one user's row for an interaction overview: identity, flags, companies, plans, last login
 * and engagement figures.
 */
package com.bradevan.safe.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A user with company, plan, login and engagement figures. */
@Getter
@Setter
public class UserInteractionDTO {
	private String id;
	private String fullName;
	private String email;
	private Boolean archive;
	private Boolean isActive;
	private List<String> companyNames;
	private List<String> paymentPlans;
	private Date lastLogin;
	/**
	 * Boxed, so null means no score rather than zero.
	 */
	private Integer engagementScore;
	/**
	 * Long counts keyed by string.
	 */
	private Map<String, Long> activityMap;
}
