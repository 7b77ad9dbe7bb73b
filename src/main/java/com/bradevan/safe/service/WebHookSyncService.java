/*
 * Declares webhook operations for Jira and TFS ALM accounts: creating, checking and deleting
 * webhooks, writing logs under an ALM id, retrieving unmapped data, and applying mapped webhook
 * payloads to items.
 */
package com.bradevan.safe.service;

import java.util.List;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.vos.WebhookResponseVO;

import java.util.Collection;

/**
 * Jira and TFS webhook operations. The two createWebhook overloads differ only by the extra String
 * id argument; deleteWebhook works per ALM account.
 */
public interface WebHookSyncService {

	public void printLogs(String almId, String log);

	/**
	 * Same as the single-line overload, but for a collection of log lines under one ALM id.
	 */
	public void printLogs(String almId, Collection<String> logs);

	String createWebhook(AlmAccount almAccount);

	public WebhookResponseVO checkJiraWebhookExist(String accId, AlmAccount almAccount, String originUrl);

	public void retrieveAllUnMappedData();

	String deleteWebhook(AlmAccount almAccount);

	public String createWebhook(String kendisBaseURL, AlmAccount almAccount);

	public void retrieveAllTFSUnMappedData();

	void processJiraWebhook(JiraWebhookMappedData data);

	void updateTFSWebhookItem(TFSWebhookMappedData data);

	/**
	 * Takes the unmapped-data id and mapped Jira payload together with an account id, a deletion
	 * key, a Long sequence and a caller-supplied list of log lines.
	 */
	void updateJiraWebhookItem(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData, String accId, String keyForDel, Long sequence, List<String> logs);
}
