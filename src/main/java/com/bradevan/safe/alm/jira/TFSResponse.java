/*
 * Serializable holder of an HTTP call's outcome; every field is null until set, and statusCode is
 * an Integer so a missing code stays null.
 */
package com.bradevan.safe.alm.jira;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An HTTP answer from Azure DevOps (or Jira): status code, reason phrase, body and the URL called.
 */
@Getter
@Setter
public class TFSResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer statusCode;
	private String reason;
	private String content;
	private String url;

}
