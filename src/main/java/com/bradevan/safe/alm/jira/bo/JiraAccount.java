/*
 * Serializable holder of a Jira account's display name, with Lombok getter and setter.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JiraAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private String displayName;

}
