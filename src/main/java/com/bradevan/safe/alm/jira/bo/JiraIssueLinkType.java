/*
 * Describes a Jira issue link type: its name, inward and outward wording, self link and direction,
 * plus account and issue type data. jiraId, mongoId and tenant come from BaseALMEntity. An
 * instance can be built from given values, from a stored DBObject, or by parsing a generated id
 * with putJiraIssueLinkType. Equality uses jiraId and mongoId, and compares tenant only once the
 * mongo ids match.
 */
package com.bradevan.safe.alm.jira.bo;

import com.mongodb.DBObject;
import com.bradevan.safe.alm.entity.BaseALMEntity;
import com.bradevan.safe.annotations.PushField;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;

public class JiraIssueLinkType extends BaseALMEntity implements Serializable {

	private static final long serialVersionUID = -269240084970162926L;

	public enum Type {
		Epic, Parent, IssueLink
	}

	private String self;
	
	/**
	 * The PushField fields name, inward and outward start empty, but either constructor with
	 * arguments may set them to null.
	 */
	@PushField
	private String name = "";
	
	@PushField
	private String inward = "";
	
	@PushField
	private String outward = "";
	
	@PushField
	private String direction;
	
	private String generatedId;
	
	private String issueTypeStr;
	
	private String almAccountId;
	
	public JiraIssueLinkType(String jiraId, String self, String name, String inward, String outward, String direction) {
		super();
		this.self = self;
		this.name = name;
		this.inward = inward;
		this.outward = outward;
		this.jiraId = jiraId;
		this.direction = direction;
	}

	/**
	 * Reads each property by its key from the stored document; a missing key gives null, and the
	 * casts need String values.
	 */
	public JiraIssueLinkType(DBObject item) 
	{
		super();
		this.self = (String) item.get("self");
		this.name = (String) item.get("name");
		this.inward = (String) item.get("inward");
		this.outward = (String) item.get("outward");
		this.jiraId = (String) item.get("jiraId");
		this.direction = (String) item.get("direction");
	}

	// Splits a generated id of the form "<jiraId>-<direction>".
	public void putJiraIssueLinkType(String generatedId, Boolean reverse) {
		
		// Example: 10000-outward sets jiraId 10000 and direction outward. A third part is ignored,
		// an id with no dash leaves direction unchanged, and a null generatedId throws. reverse is
		// set whatever the split gives.
		String[] id = generatedId.split("-");
		if(id.length > 0) {
			this.jiraId = id[0];
			if(id.length > 1) {
				this.direction = id[1];
			}
		}

		this.reverse = reverse;
	}
	
	public JiraIssueLinkType() {
		super();
	}

	/**
	 * Hashes jiraId and mongoId but not tenant. Since equals only adds tenant as an extra
	 * condition, equal objects still hash alike.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((jiraId == null) ? 0 : jiraId.hashCode());
		result = prime * result + ((mongoId == null) ? 0 : mongoId.hashCode());
		return result;
	}

	/**
	 * Tenant is compared only when both mongo ids are non-null and equal; when both mongo ids are
	 * null, tenant is not checked.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof JiraIssueLinkType)) 
		{
			return false;
		}

		if (!(obj instanceof BaseALMEntity)) 
		{
			return false;
		}

		JiraIssueLinkType other = (JiraIssueLinkType) obj;
		if (this.jiraId == null) 
		{
			if (other.jiraId != null)
				return false;
		} 
		else if (!this.jiraId.equals(other.jiraId))
			return false;
		
		
		if (this.mongoId == null) {
			if (other.mongoId != null)
				return false;
		} else {

			if (!this.mongoId.equals(other.mongoId)) {
				return false;
			}
			else {
				if (this.tenant == null) {
					if (other.tenant != null)
						return false;
				}
				else if (!this.tenant.equals(other.tenant))
					return false;
			}
		}
		

		return true;
	}

	public String getSelf() {
		return self;
	}

	public void setSelf(String self) {
		this.self = self;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInward() {
		return inward;
	}

	public void setInward(String inward) {
		this.inward = inward;
	}

	public String getOutward() {
		return outward;
	}

	public void setOutward(String outward) {
		this.outward = outward;
	}

	/**
	 * Skips null parts; direction, generatedId, issueTypeStr and reverse never appear.
	 */
	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("JiraIssueLinkType [");
		if (getJiraId() != null) {
			builder.append("jiraId=");
			builder.append(getJiraId());
			builder.append(", ");
		}

		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}

		if (inward != null) {
			builder.append("inward=");
			builder.append(inward);
			builder.append(", ");
		}
		if (outward != null) {
			builder.append("outward=");
			builder.append(outward);
			builder.append(", ");
		}
		if (self != null) {
			builder.append("self=");
			builder.append(self);
		}
		
		builder.append("]");
		return builder.toString();
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public String getIssueTypeStr() {
		return issueTypeStr;
	}

	public void setIssueTypeStr(String issueTypeStr) {
		this.issueTypeStr = issueTypeStr;
	}
	
	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	/**
	 * Spring Data mapping skips it. It is set by putJiraIssueLinkType or its setter and is null
	 * until then.
	 */
	@Transient
	private Boolean reverse;
	
	public String getGeneratedId() {
		return generatedId;
	}

	public void setGeneratedId(String generatedId) {
		this.generatedId = generatedId;
	}

	public Boolean getReverse() {
		return reverse;
	}

	public void setReverse(Boolean reverse) {
		this.reverse = reverse;
	}
}
