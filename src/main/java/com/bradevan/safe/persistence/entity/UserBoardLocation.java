/*
 * Stores a user's location on a board session as strings, with active and fixed-location flags
 * that default to false.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserBoardLocation extends BaseEntity {

	private String userId;

	private String sessionId;

	private String location;

	private String direction;

	private String points;

	private boolean active;

	private boolean fixedLocation;
}
