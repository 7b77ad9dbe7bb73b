/*
 * Holds a project with its issue types and versions.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A project as /rest/api/2/project sends it. detailLoaded is set once the full project (issue
 * types, versions) has been read.
 */
@Getter
@Setter
public class JiraProject extends BaseALMEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String self;
	private String key;
	private String name;
	private String projectTypeKey;
	private String style;
	private List<JiraIssueType> issueTypes;
	private List<JiraVersion> versions;
	/**
	 * A Boolean, so null as well as false means not loaded. Test it with Boolean.TRUE.equals to
	 * avoid an unboxing NullPointerException.
	 */
	private Boolean detailLoaded;

}
