/*
 * Links a user to a session with a sequence; savePreferrence keeps at most one per user and
 * session.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserBoardPreferences extends BaseEntity {

	private String userId;

	private String sessionId;

	private Double sequence;
}
