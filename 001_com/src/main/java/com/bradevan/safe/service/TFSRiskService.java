/*
 * Declares operations that push risks from a risk register to TFS, link and unlink them with
 * items, manage TFS filters and existing TFS items for a project, resync risks by label and
 * status, and handle mapped TFS webhook data. Every method declares throws Exception, so callers
 * must catch or propagate a checked exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service to manage risk integration with TFS
 */
public interface TFSRiskService {

	public HashMap<String, Object> saveRiskOnTFS(Risk risk, RiskRegister register, HashMap<String, Object> headers) throws Exception;
	
	/**
	 * Batch counterpart of saveRiskOnTFS: it takes a list of risks against one register and the
	 * same headers map.
	 */
	public HashMap<String, Object> saveMultipleRiskOnTFS(List<Risk> risk, RiskRegister register, HashMap<String, Object> headers) throws Exception;
	
	public HashMap<String, Object> createLinksOnTFS(Risk risk, List<Item> items, HashMap<String, Object> headers) throws Exception;
	
	public HashMap<String, Object> removeLinksOnTFS(Risk risk, List<Item> items, HashMap<String, Object> headers) throws Exception;
	
	/**
	 * Unlike removeLinksOnTFS, this identifies the items to unlink by key strings rather than by
	 * Item entities.
	 */
	public HashMap<String, Object> removeLinksOnTFSWithItemIds(Risk risk, List<String> toBeUnlinkedItemKeys, HashMap<String, Object> headers) throws Exception;

	public HashMap<String, Object> fetchAndSaveTfsFilters(List<String> teamIds, TFSFilter tfsFilter,
			String projectKey, Map<String, Object> params, AlmAccount account) throws Exception;

	public HashMap<String, Object> removeFilter(String filterKey, String projectKey, Map<String, Object> params) throws Exception;

	public HashMap<String, Object> addExistingTfsItems(List<String> items, String projectKey, Map<String, Object> params) throws Exception;

	public HashMap<String, Object> resyncRisks(List<String> riskLabels, String projectKey,  String status, Map<String, Object> params) throws Exception;
	
	/**
	 * This is the only method here that returns nothing, so its outcome shows only through side
	 * effects or a thrown exception.
	 */
	public void tfsWebhookItemReceived(TFSWebhookMappedData webhookData) throws Exception;
}
