/*
 * Holds one change record of a webhook changelog.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One changelog item of a Jira webhook event.
 */
@Getter
@Setter
public class JiraItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String field;
	private String fieldtype;
	private String fieldId;
	private String from;
	private String fromString;
	/**
	 * from and to hold raw values such as ids, while fromString and toString hold their display
	 * text.
	 */
	private String to;
	/**
	 * Lombok gives this field a getToString accessor; it does not override Object.toString.
	 */
	private String toString;

}
