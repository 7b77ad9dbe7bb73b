/*
 * Plain holder; the server form uses name, url and events, and the cloud form uses webhooks.
 */
package com.bradevan.safe.vos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Jira webhook registration body (server form, or cloud form with webhooks entries). */
@Getter
@Setter
public class WebhookVO {
	private String name;
	private String url;
	private List<String> events;
	private Boolean excludeIssueDetails;
	private List<WebHookEntryVO> webhooks;
}
