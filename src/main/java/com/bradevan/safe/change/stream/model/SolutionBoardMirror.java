/*
 * Holds data only: Lombok's @Getter and @Setter generate one accessor and one mutator for each of
 * the five private fields.
 */
package com.bradevan.safe.change.stream.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Mirror of a solution board: its title, type and dates. */
@Getter
@Setter
public class SolutionBoardMirror extends BaseEntityMirror {

	private String title;

	private String prefix;

	private String type;

	private Date startDate;

	private Date endDate;
}
