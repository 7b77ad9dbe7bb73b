/*
 * Plain holder; the request fields and the answer fields share this one class.
 */
package com.bradevan.safe.vos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** One Jira cloud webhook entry: sent with events and a JQL filter, answered with its id or errors. */
@Getter
@Setter
public class WebHookEntryVO {
	private List<String> events;
	private String jqlFilter;
	private Integer createdWebhookId;
	private List<String> errors;
}
