/*
 * Holds a chart link together with references to its company, its board and the users it is mailed
 * to.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A shared chart link of a board that is mailed to the given users.
 */
@Getter
@Setter
public class ReportChart extends BaseEntity {

	private String link;

	@DBRef
	private Company company;

	@DBRef
	private SessionBoard sessionBoard;

	@DBRef
	private List<User> users;
}
