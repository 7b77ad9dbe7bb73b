/*
 * Bean for a link between two issues: source and destination issue ids, a link type payload, a
 * numeric id and a system-link flag.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

public class JiraIssueLinkPayload implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Long, unlike the String issue ids, and null until it is set.
	 */
	private Long id;
	private String sourceIssueId;
	private String destinationIssueId;
	/**
	 * The nested type uses inwardName and outwardName instead of the inward and outward names in
	 * JiraIssueLinkType.
	 */
	private JiraIssueLinkTypePayload issueLinkType;
	private Boolean systemLink;
	
	public Boolean getSystemLink() {
		return systemLink;
	}
	public void setSystemLink(Boolean systemLink) {
		this.systemLink = systemLink;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getSourceIssueId() {
		return sourceIssueId;
	}
	public void setSourceIssueId(String sourceIssueId) {
		this.sourceIssueId = sourceIssueId;
	}
	public String getDestinationIssueId() {
		return destinationIssueId;
	}
	public void setDestinationIssueId(String destinationIssueId) {
		this.destinationIssueId = destinationIssueId;
	}
	public JiraIssueLinkTypePayload getIssueLinkType() {
		return issueLinkType;
	}
	public void setIssueLinkType(JiraIssueLinkTypePayload issueLinkType) {
		this.issueLinkType = issueLinkType;
	}
}
