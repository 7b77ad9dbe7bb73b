/*
 * Serializable holder that links an ALM account to a Jira filter and a TFS filter, plus a backlog
 * level; it carries no logic beyond getters and setters.
 */
package com.bradevan.safe.alm.entity;

import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class ALMFilter implements Serializable {

	/**
	 * uid
	 */
	private static final long serialVersionUID = -5996806347569843057L;

	@DBRef
	private AlmAccount almAccount;

	private JiraFilter jiraFilter;
	
	private TFSFilter tfsFilter;
	
	/**
	 * Boxed Integer, so it stays null until set; callers must check before unboxing.
	 */
	private Integer backlogLevel;

	public AlmAccount getAlmAccount() {
		return almAccount;
	}

	public void setAlmAccount(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}

	public JiraFilter getJiraFilter() {
		return jiraFilter;
	}

	public void setJiraFilter(JiraFilter jiraFilter) {
		this.jiraFilter = jiraFilter;
	}

	public TFSFilter getTfsFilter() {
		return tfsFilter;
	}

	public void setTfsFilter(TFSFilter tfsFilter) {
		this.tfsFilter = tfsFilter;
	}

	public Integer getBacklogLevel() {
		return backlogLevel;
	}

	public void setBacklogLevel(Integer backlogLevel) {
		this.backlogLevel = backlogLevel;
	}
}
