/*
 * Holds one entry per registered webhook.
 */
package com.bradevan.safe.vos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Jira cloud answer to a webhook registration. */
@Getter
@Setter
public class WebhookCloudResponseVO {
	private List<WebHookEntryVO> webhookRegistrationResult;
}
