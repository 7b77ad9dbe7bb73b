/*
 * Records one user action: its type, attribute, page, event key and timestamp. The details are
 * typed as Object, so any structure fits.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserInteractionLog extends BaseEntity {

	private String user;

	private String actionType;

	private String attribute;

	private String page;

	private Object details;

	private String eventKey;

	private Date timestamp;
}
