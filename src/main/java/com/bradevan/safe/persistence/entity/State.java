/*
 * Board stage with a title, narratives, an order, a final flag, and references to a category and a
 * state scheme.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * A stage of a board's life (Draft, Planning, Tracking, Close), ordered by sequence.
 */
@Getter
@Setter
public class State extends BaseEntity {

	private String title;

	private String actionNarrative;

	private String doneNarrative;

	private Integer sequence;

	private Boolean isFinal;

	@DBRef
	private StateCategory category;

	@DBRef
	private StateScheme stateScheme;

	public State() {
		super();
	}

	public State(String id) {
		super(id);
	}

	/**
	 * Sets the id and the three texts; sequence, isFinal, category and stateScheme stay null.
	 */
	public State(String id, String title, String actionNarrative, String doneNarrative) {
		super(id);
		this.title = title;
		this.actionNarrative = actionNarrative;
		this.doneNarrative = doneNarrative;
	}
}
