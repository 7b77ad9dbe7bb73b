/*
 * Synced sprint or iteration: a Jira id and version flag, or a TFS id and iteration path, tied to
 * an ALM account and a board.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A Jira sprint/version or an Azure DevOps iteration an item is synced with.
 */
@Getter
@Setter
public class Sprint extends BaseEntity {

	private String jiraId;

	private Boolean isVersion;

	private String almAccountId;

	private String sessionBoardId;

	private String title;

	private String state;

	private String tfsId;

	private String iterationPath;
}
