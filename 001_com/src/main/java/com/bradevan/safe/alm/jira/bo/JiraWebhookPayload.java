/*
 * Holds one parsed Jira webhook event: the event names, issue, sprint, user, issue link and
 * changelog it carries, plus public working fields that later processing fills in. checkEvent
 * decides whether the event is handled. For other events it calls anyParentChildLinkOnCreation,
 * which can record the first changelog item as a parent link change in epicLinkChangeEvent and
 * epicChangeLog. putIssue, logActivity and logError write into the shared issuesMap, logs and
 * hasError fields, which start null, so the caller must assign issuesMap and logs before relying
 * on them.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;

public class JiraWebhookPayload implements Serializable {
	private static final long serialVersionUID = -2301845629481851919L;

	private String webhookEvent;

	private String issue_event_type_name;

	private JiraIssue2 issue;
	
	private JiraSprint sprint;

	private JiraAccount user;

	private JiraIssueLinkPayload issueLink;
	
	private String timestamp;
	
	private JiraChangelog changelog;
	
	public JiraItem epicChangeLog = null;

	private Boolean systemLink;

	public Boolean epicLinkChangeEvent = null;

	@Transient
	public Boolean parentLinkChangeEvent = null;

	@Transient
	public JiraItem parentLinkChangeLog = null;
	
	@Transient
	public Map<String, JiraIssue2> issuesMap = null;

	@Transient
	public Map<String, List<Item>> newItems = null;

	@Transient
	public String cid = null;
	
	@Transient
	public List<String> logs;
	
	@Transient
	public Boolean hasError;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getWebhookEvent() {
		return webhookEvent;
	}

	public void setWebhookEvent(String webhookEvent) {
		this.webhookEvent = webhookEvent;
	}

	public String getIssue_event_type_name() {
		return issue_event_type_name;
	}

	public void setIssue_event_type_name(String issue_event_type_name) {
		this.issue_event_type_name = issue_event_type_name;
	}

	public JiraIssue2 getIssue() {
		return issue;
	}

	public void setIssue(JiraIssue2 issue) {
		this.issue = issue;
	}

	public JiraAccount getUser() {
		return user;
	}
	
	public JiraChangelog getChangelog() {
		return changelog;
	}
	
	public void setChangelog(JiraChangelog changelog) {
		this.changelog=changelog;
	}

	public void setUser(JiraAccount user) {
		this.user = user;
	}

	public JiraIssueLinkPayload getIssueLink() {
		return issueLink;
	}

	public void setIssueLink(JiraIssueLinkPayload issueLink) {
		this.issueLink = issueLink;
	}

	@Override
	public String toString() {
		// Null fields are left out, and sprint and the working fields are never printed.
		StringBuilder builder = new StringBuilder();
		builder.append("JiraWebhookPayload [");
		if (webhookEvent != null)
			builder.append("webhookEvent=").append(webhookEvent).append(", ");
		if (issue_event_type_name != null)
			builder.append("issue_event_type_name=").append(issue_event_type_name).append(", ");
		if (issueLink != null)
			builder.append("issueLink=").append(issueLink).append(", ");
		if (changelog != null)
			builder.append("changelog=").append(changelog).append(", ");
		if (issue != null)
			builder.append("issue=").append(issue).append(", ");
		if (user != null)
			builder.append("user=").append(user).append(", ");
		if (timestamp != null)
			builder.append("timestamp=").append(timestamp).append(", ");
		if (systemLink != null)
			builder.append("systemLink=").append(systemLink);
		builder.append("]");
		return builder.toString();
	}

	public Boolean getSystemLink() {
		return systemLink;
	}

	public void setSystemLink(Boolean systemLink) {
		this.systemLink = systemLink;
	}

	public JiraSprint getSprint() {
		return sprint;
	}

	public void setSprint(JiraSprint sprint) {
		this.sprint = sprint;
	}

	/**
	 * Stores the issue under both its id and its key so a lookup by either finds it; a null issue
	 * is ignored, but issuesMap itself must already be assigned.
	 */
	public void putIssue(JiraIssue2 issue) {
		if (issue != null) {
			this.issuesMap.put(issue.getId(), issue);
			this.issuesMap.put(issue.getKey(), issue);
		}
	}

	/**
	 * True for the six listed event names. Otherwise the short-circuit reaches
	 * anyParentChildLinkOnCreation, so its side effects run only for other events, such as
	 * jira:issue_created.
	 */
	public boolean checkEvent() {
		if (("jira:issue_updated".equals(webhookEvent) || "jira:issue_deleted".equals(webhookEvent)
				|| "issuelink_created".equals(webhookEvent) || "issuelink_deleted".equals(webhookEvent)
				|| "sprint_started".equals(webhookEvent) || "sprint_closed".equals(webhookEvent)
				|| anyParentChildLinkOnCreation())) {
			return true;
		}
		return false;
	}

	/**
	 * Only a jira:issue_created event whose first changelog item has field IssueParentAssociation
	 * sets the flag. The return reads the flag, so a flag that is already true also yields true
	 * for any other event.
	 */
	public boolean anyParentChildLinkOnCreation() {

		if ("jira:issue_created".equals(this.webhookEvent)) {
			if (null != this.changelog && PropertyValidator.isValid(this.changelog.getItems())) {
				List<?> itemList = this.changelog.getItems();
				// only the first change log item is inspected
				JiraItem item = (JiraItem) itemList.get(0);
				if (PropertyValidator.isValid(item)) {
					if ("IssueParentAssociation".equals(item.getField())) {
						this.epicLinkChangeEvent = true;
						this.epicChangeLog = item;
					}

				}
			}
		}
		
		return Boolean.TRUE.equals(epicLinkChangeEvent);
	}
	
	
	public void logActivity(String log) {
		if(null != this.logs) {
			this.logs.add(log);
		}
	}
	
	/**
	 * A null message is not added to logs, but hasError is still set to true.
	 */
	public void logError(String log) {
		
		if(null != log) {
			logActivity(log);
		}
		
		this.hasError = true;
	}


}
