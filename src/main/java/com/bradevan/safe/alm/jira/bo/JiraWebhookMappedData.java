/*
 * Wraps one Jira webhook payload as a stored record. It keeps the raw JSON text next to the parsed
 * payload and copies the event name, issue id and link endpoints out of the payload into flat
 * fields. Processing state is tracked through isProcessed, hasError and errorDescription. fillInfo
 * is the step that copies these values, so jiraWebhookPayload must be set before it is called. The
 * AlmAccount reference is marked @Transient and stays out of Spring Data mapping, while
 * almAccountId holds the account link.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Transient;

public class JiraWebhookMappedData extends BaseALMEntity implements Serializable {
	private static final long serialVersionUID = 2387411128053995159L;

	private String id;

	private String almAccountId;

	private List<AlmConfigurations> almConfigurations;

	private JiraWebhookPayload jiraWebhookPayload;
	
	/**
	 * The raw JSON string as received, kept beside the parsed payload object; fillInfo sets it.
	 */
	private String jiraWebhookPayloadStr;
	
	/**
	 * Copied from the payload's webhookEvent by fillInfo, so the event name can be read without
	 * the payload object.
	 */
	private String jiraWebhookEvent;

	private String jiraSourceIssueId;

	private String jiraDestinationIssueId;

	private String tenantId;

	/**
	 * Both flags start false, so a new record reads as unprocessed and without error until a
	 * caller sets them.
	 */
	private Boolean isProcessed = false;

	private Boolean hasError = false;

	private String errorDescription;

	private String kendisAccountId;

	private String awsS3key = null;

	private Long sequence;
	
	private Date createdOn;
	
	@Transient
	private AlmAccount almAccount;

	/**
	 * Overrides the base entity id accessors with this class's own field.
	 */
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	public JiraWebhookPayload getJiraWebhookPayload() {
		return jiraWebhookPayload;
	}

	public void setJiraWebhookPayload(JiraWebhookPayload jiraWebhookPayload) {
		this.jiraWebhookPayload = jiraWebhookPayload;
	}

	public List<AlmConfigurations> getAlmConfigurations() {
		return almConfigurations;
	}

	public void setAlmConfigurations(List<AlmConfigurations> almConfigurations) {
		this.almConfigurations = almConfigurations;
	}

	public Boolean getIsProcessed() {
		return isProcessed;
	}

	public void setIsProcessed(Boolean isProcessed) {
		this.isProcessed = isProcessed;
	}

	public Boolean getHasError() {
		return hasError;
	}

	public void setHasError(Boolean hasError) {
		this.hasError = hasError;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public String getKendisAccountId() {
		return kendisAccountId;
	}

	public void setKendisAccountId(String kendisAccountId) {
		this.kendisAccountId = kendisAccountId;
	}

	public String getAwsS3key() {
		return awsS3key;
	}

	public void setAwsS3key(String awsS3key) {
		this.awsS3key = awsS3key;
	}

	public Long getSequence() {
		return sequence;
	}

	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}

	/**
	 * Dereferences jiraWebhookPayload, so it throws NullPointerException if the payload was not
	 * set first. The tenant goes to both the inherited tenant and tenantId. Issue id and link ids
	 * are copied only when present, so an event without an issue link leaves the source and
	 * destination ids as they were.
	 */
	public void fillInfo(String almAccountId, String tenant, String json) {
		this.setAlmAccountId(almAccountId);
		this.setJiraWebhookPayloadStr(json);
		this.setJiraWebhookEvent(jiraWebhookPayload.getWebhookEvent());
		this.setTenant(tenant);
		this.setTenantId(tenant);
		if(null != jiraWebhookPayload.getIssue()) {
			this.setJiraId(jiraWebhookPayload.getIssue().getId());
		}
		if(null != jiraWebhookPayload.getIssueLink()) {
			JiraIssueLinkPayload jiraLinkPayload = jiraWebhookPayload.getIssueLink();
			this.setJiraSourceIssueId(jiraLinkPayload.getSourceIssueId());
			this.setJiraDestinationIssueId(jiraLinkPayload.getDestinationIssueId());
		}
		// System.nanoTime gives a JVM-relative value, not a clock time: it orders records created
		// in the same JVM, while createdOn holds the wall-clock time.
		this.setSequence(new Long(System.nanoTime()));
		this.setCreatedOn(new Date());
	}

	/**
	 * Null fields are omitted, and the raw JSON, event name, issue link ids and tenantId are never
	 * printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JiraWebhookMappedData [");
		if (sequence != null)
			builder.append("sequence=").append(sequence).append(", ");
		if (almAccountId != null)
			builder.append("almAccountId=").append(almAccountId).append(", ");
		if (hasError != null)
			builder.append("hasError=").append(hasError).append(", ");
		if (errorDescription != null)
			builder.append("errorDescription=").append(errorDescription).append(", ");
		if (jiraWebhookPayload != null)
			builder.append("jiraWebhookPayload=").append(jiraWebhookPayload).append(", ");
		if (almConfigurations != null)
			builder.append("almConfigurations=").append(almConfigurations).append(", ");
		if (isProcessed != null)
			builder.append("isProcessed=").append(isProcessed).append(", ");
		if (kendisAccountId != null)
			builder.append("kendisAccountId=").append(kendisAccountId).append(", ");
		if (awsS3key != null)
			builder.append("awsS3key=").append(awsS3key);
		builder.append("]");
		return builder.toString();
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getJiraWebhookPayloadStr() {
		return jiraWebhookPayloadStr;
	}

	public void setJiraWebhookPayloadStr(String jiraWebhookPayloadStr) {
		this.jiraWebhookPayloadStr = jiraWebhookPayloadStr;
	}

	public String getJiraWebhookEvent() {
		return jiraWebhookEvent;
	}

	public void setJiraWebhookEvent(String jiraWebhookEvent) {
		this.jiraWebhookEvent = jiraWebhookEvent;
	}

	public String getJiraSourceIssueId() {
		return jiraSourceIssueId;
	}

	public void setJiraSourceIssueId(String jiraSourceIssueId) {
		this.jiraSourceIssueId = jiraSourceIssueId;
	}

	public String getJiraDestinationIssueId() {
		return jiraDestinationIssueId;
	}

	public void setJiraDestinationIssueId(String jiraDestinationIssueId) {
		this.jiraDestinationIssueId = jiraDestinationIssueId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public AlmAccount getAlmAccount() {
		return almAccount;
	}

	public void setAlmAccount(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}

}
