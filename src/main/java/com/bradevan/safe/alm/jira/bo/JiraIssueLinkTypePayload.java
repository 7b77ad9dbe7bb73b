/*
 * Bean for a link type: id, name, inward and outward wording, style, and flags for sub-task and
 * system link types. It is the type nested in JiraIssueLinkPayload.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

public class JiraIssueLinkTypePayload implements Serializable{
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String outwardName;
	private String inwardName;
	private String style;
	/**
	 * The Boolean flags can be null, meaning not set, so callers must not unbox them without a
	 * check.
	 */
	private Boolean isSubTaskLinkType;
	private Boolean isSystemLinkType;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOutwardName() {
		return outwardName;
	}
	public void setOutwardName(String outwardName) {
		this.outwardName = outwardName;
	}
	public String getInwardName() {
		return inwardName;
	}
	public void setInwardName(String inwardName) {
		this.inwardName = inwardName;
	}
	public Boolean getIsSubTaskLinkType() {
		return isSubTaskLinkType;
	}
	public void setIsSubTaskLinkType(Boolean isSubTaskLinkType) {
		this.isSubTaskLinkType = isSubTaskLinkType;
	}
	public Boolean getIsSystemLinkType() {
		return isSystemLinkType;
	}
	public void setIsSystemLinkType(Boolean isSystemLinkType) {
		this.isSystemLinkType = isSystemLinkType;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
}
