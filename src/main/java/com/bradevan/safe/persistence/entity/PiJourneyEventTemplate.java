/*
 * Event template with a title, type, category and colour; isSystem is boxed and may be null.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A ready-made PI journey event that users pick from; system templates come built in.
 */
@Getter
@Setter
public class PiJourneyEventTemplate extends BaseEntity {

	private String title;

	private String type;

	private String category;

	private String color;

	private Boolean isSystem;
}
