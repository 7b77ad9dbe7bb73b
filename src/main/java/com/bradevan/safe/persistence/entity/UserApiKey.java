/*
 * Stores a user's API key with a label, a daily limit, expiry settings, a revoked flag, the user's
 * companies and user type.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserApiKey extends BaseEntity {

	private String userId;

	private String apiKey;

	private String label;

	private Integer dailyLimit;

	private Date expiresAt;

	/**
	 * Primitive, so it reads 0 when unset, while the boxed dailyLimit stays null.
	 */
	private int expiryDateSpan;

	private boolean revoked;

	private List<UserCompany> userCompanies;

	private User.UserType userType;
}
