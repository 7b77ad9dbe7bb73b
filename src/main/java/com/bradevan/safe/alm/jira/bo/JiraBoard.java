/*
 * Holds a Jira agile board read from JSON, with its id and other fields inherited from
 * BaseALMEntity.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An agile board as /rest/agile/1.0/board sends it, with the project it sits in and its sprints.
 */
@Getter
@Setter
public class JiraBoard extends BaseALMEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String self;
	private String name;
	private String type;
	private JiraProject locationProject;
	/**
	 * Null until set; nothing in this class fills it.
	 */
	private List<JiraSprint> boardSprints;

}
