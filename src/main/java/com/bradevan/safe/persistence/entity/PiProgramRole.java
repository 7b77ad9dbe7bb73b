/*
 * Assigns a referenced user a referenced system role within one PI journey, optionally scoped to a
 * team.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A user holding a system role in a PI journey, for a team or (teamId null) for the program.
 */
@Getter
@Setter
public class PiProgramRole extends BaseEntity {

	private String piJourneyId;

	private String teamId;

	@DBRef
	private User user;

	@DBRef
	private PiSystemRole systemRole;
}
