/*
 * Holds an Azure DevOps query and the settings for syncing its items to a board. isWiql is a
 * Boolean, so null and false both mean not WIQL when it is tested with Boolean.TRUE.equals.
 */
package com.bradevan.safe.alm.tfs;

import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.User;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * An Azure DevOps query (a saved query id, or WIQL text when isWiql) that feeds a board.
 */
@Getter
@Setter
public class TFSFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String sessionId;
	private String tfsId;
	private List<String> oldTfsIds;
	private String name;
	private String queryJSON;
	private Boolean isWiql;
	private String htmlUrl;
	private Boolean system;
	private String tfsProject;
	private String tfsProjectId;
	private IssueType issueType;
	private List<String> linkTypes;
	private List<TFSBacklogMappingLinks> backlogMappingLinks;
	/**
	 * Free-form extra values typed as Object, so readers must cast them.
	 */
	private Map<String, Object> moreInfo;
	private User filterFetchedBy;
	private Date createdOn;
	private Date updatedOn;

}
