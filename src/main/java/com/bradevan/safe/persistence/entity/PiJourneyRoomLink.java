/*
 * Embedded value with no id, used by events and by breakout slots.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A virtual meeting room: its title and its link.
 */
@Getter
@Setter
public class PiJourneyRoomLink {

	private String title;

	private String link;
}
