/*
 * Records one acceptance of an AI terms version: the user, company and version, when it happened,
 * and the client's IP address and user agent, stored as a plain bean.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Record of a user accepting a version of the AI terms.
 */
@Getter
@Setter
public class AITermsAcceptanceLog extends BaseEntity {

	private String userId;

	private String userName;

	private String userEmail;

	private String companyId;

	private String termsVersion;

	/**
	 * e.g. "ACCEPTED".
	 */
	private String action;

	private Date acceptedAt;

	private String ipAddress;

	private String userAgent;

}
