/*
 * A stored record, in the webhookForwardFailure collection, of a webhook payload that failed to
 * forward. It keeps the webhook source, an account id, the raw JSON body, the error message and
 * the body's size.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "webhookForwardFailure")
public class WebhookForwardFailure extends BaseEntity {

	private String webhookSource;
	private String accId;
	/**
	 * Kept as the raw string as received, not parsed.
	 */
	private String jsonBody;
	private String errorMessage;
	/**
	 * Boxed, so it is null when no size was recorded; the value is whatever the caller computed,
	 * and nothing here derives it from jsonBody.
	 */
	private Double bodySizeMb;

	public String getWebhookSource() {
		return webhookSource;
	}

	public void setWebhookSource(String webhookSource) {
		this.webhookSource = webhookSource;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getJsonBody() {
		return jsonBody;
	}

	public void setJsonBody(String jsonBody) {
		this.jsonBody = jsonBody;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Double getBodySizeMb() {
		return bodySizeMb;
	}

	public void setBodySizeMb(Double bodySizeMb) {
		this.bodySizeMb = bodySizeMb;
	}
}
