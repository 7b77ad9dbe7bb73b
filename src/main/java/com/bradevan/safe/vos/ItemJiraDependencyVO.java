/*
 * Copies an ItemJiraDependency entity into a plain holder with the dependency ids, the link type,
 * a Jira target issue, a TFS target item and the isTFS flag. The constructor copies fields only
 * when PropertyValidator.isValid accepts the entity; otherwise every field stays null.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.utils.PropertyValidator;

public class ItemJiraDependencyVO {
	private String id;
	private String jiraDependencyId;
	private TFSIssue targetTFSItem;
	private JiraIssue targetJiraIssue;
	private JiraIssueLinkType linkType;
	private Boolean isTFS;
	
	public ItemJiraDependencyVO(ItemJiraDependency itemJiraDependency) {
		// Both target fields are copied without consulting isTFS, so either or both may be null
		// and callers read the flag to know which target to use.
		if (PropertyValidator.isValid(itemJiraDependency)) {
			this.id = itemJiraDependency.getId();
			this.jiraDependencyId = itemJiraDependency.getJiraDependencyId();
			// The Jira issue, TFS item and link type are stored as the entity returned them, not
			// wrapped in view objects.
			this.targetJiraIssue = itemJiraDependency.getTargetJiraIssue();
			this.targetTFSItem = itemJiraDependency.getTargetTFSItem();
			this.linkType = itemJiraDependency.getLinkType();
			this.isTFS = itemJiraDependency.getIsTFS();
		}
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getJiraDependencyId() {
		return jiraDependencyId;
	}
	public void setJiraDependencyId(String jiraDependencyId) {
		this.jiraDependencyId = jiraDependencyId;
	}
	public TFSIssue getTargetTFSItem() {
		return targetTFSItem;
	}
	public void setTargetTFSItem(TFSIssue targetTFSItem) {
		this.targetTFSItem = targetTFSItem;
	}
	public JiraIssue getTargetJiraIssue() {
		return targetJiraIssue;
	}
	public void setTargetJiraIssue(JiraIssue targetJiraIssue) {
		this.targetJiraIssue = targetJiraIssue;
	}
	public JiraIssueLinkType getLinkType() {
		return linkType;
	}
	public void setLinkType(JiraIssueLinkType linkType) {
		this.linkType = linkType;
	}
	/**
	 * Accessor pair for isTFS; under JavaBeans introspection the property name derived from getTFS
	 * and setTFS is "TFS", not "isTFS".
	 */
	public Boolean getTFS() {
		return isTFS;
	}
	public void setTFS(Boolean TFS) {
		isTFS = TFS;
	}
}
