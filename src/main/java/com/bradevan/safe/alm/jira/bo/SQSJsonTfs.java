/*
 * Pairs an ALM account id with a TFS body kept as an org.json JSONObject, unlike SQSJsonJira,
 * whose body is a typed JiraWebhookPayload.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import org.json.JSONObject;

public class SQSJsonTfs implements Serializable {
	private static final long serialVersionUID = 7051575657184688490L;
	private String almAccountId;
	private JSONObject body;

	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	public JSONObject getBody() {
		return body;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

}
