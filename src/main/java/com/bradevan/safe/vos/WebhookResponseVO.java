/*
 * Plain holder; url and webhookCloudResponse are filled separately by the caller.
 */
package com.bradevan.safe.vos;

import lombok.Getter;
import lombok.Setter;

/** A registered Jira webhook: the server entry's url, or the cloud registration answer. */
@Getter
@Setter
public class WebhookResponseVO {
	private String url;
	private WebhookCloudResponseVO webhookCloudResponse;
}
