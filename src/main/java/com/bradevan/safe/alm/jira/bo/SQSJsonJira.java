/*
 * Pairs an ALM account id with a parsed Jira webhook payload as its body, so one serializable
 * object carries both the account and the event.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

public class SQSJsonJira implements Serializable {
	private static final long serialVersionUID = -102772106773410520L;
	private String almAccountId;
	private JiraWebhookPayload body;

	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	public JiraWebhookPayload getBody() {
		return body;
	}

	public void setBody(JiraWebhookPayload body) {
		this.body = body;
	}
}
