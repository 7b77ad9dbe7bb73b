/*
 * Holds a version whose id comes from BaseALMEntity. archived and released are Booleans that are
 * null when the JSON omits them.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A project version (release) as /rest/api/2/version sends it; dates are "yyyy-MM-dd".
 */
@Getter
@Setter
public class JiraVersion extends BaseALMEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String self;
	private String name;
	private String description;
	private Boolean archived;
	private Boolean released;
	/**
	 * The dates are kept as text; nothing here parses them.
	 */
	private String startDate;
	private String releaseDate;
	private String projectId;
	private String projectKey;

}
