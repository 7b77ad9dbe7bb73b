/*
 * Stores one TFS webhook delivery either as raw JSON text or as a parsed JSONObject, together with
 * the account, tenant, activity and subscription ids and processing state. The two fillInfo
 * overloads differ only in which payload form they set, and payload() hides that difference by
 * returning whichever is present. Neither overload sets sequence, kendisAccountId or awsS3key, so
 * those are left to other callers.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.BaseEntity;

import java.io.Serializable;

import org.json.JSONObject;

public class TFSWebhookMappedData extends BaseEntity implements Serializable {
	private static final long serialVersionUID = -2574670908108891047L;

	private String almAccountId;

	/**
	 * Both flags start false, so a new record reads as unprocessed and without error.
	 */
	private Boolean isProcessed = false;

	private Boolean hasError = false;

	private String errorDescription;

	private String tfsWebhookPayload;
	
	private JSONObject tfsJson;
	
	private String activityId;
	
	private String subscriptionId;

	private String kendisAccountId;

	private String awsS3key = null;

	private Long sequence;

	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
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

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TFSWebhookMappedData [");
		if (sequence != null)
			builder.append("sequence=").append(sequence).append(", ");
		if (almAccountId != null)
			builder.append("almAccountId=").append(almAccountId).append(", ");
		if (hasError != null)
			builder.append("hasError=").append(hasError).append(", ");
		if (errorDescription != null)
			builder.append("errorDescription=").append(errorDescription).append(", ");
		if (tfsWebhookPayload != null)
			builder.append("tfsWebhookPayload=").append(tfsWebhookPayload).append(", ");
		if (isProcessed != null)
			builder.append("isProcessed=").append(isProcessed).append(", ");
		if (kendisAccountId != null)
			builder.append("kendisAccountId=").append(kendisAccountId).append(", ");
		builder.append("]");
		return builder.toString();
	}

	public String getTfsWebhookPayload() {
		return tfsWebhookPayload;
	}

	public void setTfsWebhookPayload(String tfsWebhookPayload) {
		this.tfsWebhookPayload = tfsWebhookPayload;
	}

	public JSONObject getTfsJson() {
		return tfsJson;
	}

	public void setTfsJson(JSONObject tfsJson) {
		this.tfsJson = tfsJson;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	
	/**
	 * A set tfsJson is returned as is. A parsed result is not stored back into tfsJson, so each
	 * call parses the text again, and malformed text throws the org.json JSONException.
	 */
	public JSONObject payload() {
		// falls back to parsing the raw payload when no parsed JSON is held
		if(null == tfsJson) {
			return new JSONObject(tfsWebhookPayload);
		}
		else
			return tfsJson;
	}

	/**
	 * Stores only the raw text and leaves tfsJson untouched, so payload() parses this text later.
	 */
	public void fillInfo(String almAccountId, String tenant, String json, String xVssActivityid, String xVssSubscriptionid) {
		this.setAlmAccountId(almAccountId);
		this.setTenant(tenant);
		this.setTfsWebhookPayload(json);
		this.setActivityId(xVssActivityid);
		this.setSubscriptionId(xVssSubscriptionid);
	}
	
	/**
	 * Stores only the parsed object and leaves tfsWebhookPayload untouched; payload() then returns
	 * this object directly.
	 */
	public void fillInfo(String almAccountId, String tenant, JSONObject json, String xVssActivityid, String xVssSubscriptionid) {
		this.setAlmAccountId(almAccountId);
		this.setTenant(tenant);
		this.setTfsJson(json);
		this.setActivityId(xVssActivityid);
		this.setSubscriptionId(xVssSubscriptionid);
	}
	
}
