/*
 * Persisted severity entity with a title and a color, both marked for field logging, a numeric
 * sequence with a time-based default, and a lazily loaded workflow reference; id and creator
 * fields come from BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateFieldlog;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class Severity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	public Severity() {
	}

	public Severity(String id) {
		super(id);
	}

	public Severity(String id, String createdBy, Date createdOn, String title, String color) {
		super(id);
		this.id = id;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.title = title;
		this.color = color;
	}

	@GenerateFieldlog
	private String title;

	@GenerateFieldlog
	private String color;

	/**
	 * The default uses long division before boxing, so the fraction is dropped: a nanoTime of
	 * 123456789012 gives 1234567.0, and instances created later in the same JVM get equal or
	 * larger values.
	 */
	private Double sequence = new Double(System.nanoTime() / 100000L);

	/**
	 * Resolved on first access, not when the severity is read.
	 */
	@DBRef(lazy = true)
	private WorkFlow workFlow;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Double getSequence() {
		return sequence;
	}

	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	public WorkFlow getWorkFlow() {
		return workFlow;
	}

	public void setWorkFlow(WorkFlow workFlow) {
		this.workFlow = workFlow;
	}

}
