/*
 * Declares the operations that keep risks in step with TFS work items: saving one or many risks,
 * creating and removing links between a risk and items, managing saved TFS filters and the items
 * they bring into a risk register, resyncing risks, and handling incoming webhook data. Every
 * method declares a checked Exception, so callers must catch or propagate failures.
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

public interface TFSRiskService {
    HashMap<String, Object> saveRiskOnTFS(Risk risk, RiskRegister riskRegister, HashMap<String, Object> settings) throws Exception;

    /**
     * Batch form of saveRiskOnTFS: the same register and settings apply to every risk in the list.
     */
    HashMap<String, Object> saveMultipleRiskOnTFS(List<Risk> riskList, RiskRegister riskRegister, HashMap<String, Object> settings) throws Exception;

    HashMap<String, Object> createLinksOnTFS(Risk savedRisk, List<Item> items, HashMap<String, Object> params) throws Exception;

    HashMap<String, Object> removeLinksOnTFS(Risk savedRisk, List<Item> items, HashMap<String, Object> params) throws Exception;

    /**
     * Same removal as removeLinksOnTFS, but it is given item ids as strings instead of Item
     * entities.
     */
    HashMap<String, Object> removeLinksOnTFSWithItemIds(Risk savedRisk, List<String> itemIds, HashMap<String, Object> params) throws Exception;

    /**
     * Takes both the filter and the AlmAccount, so the caller supplies the account the filter runs
     * against.
     */
    HashMap<String, Object> fetchAndSaveTfsFilters(List<String> itemIds, TFSFilter filter, String riskRegisterId,
            Map<String, Object> params, AlmAccount almAccount) throws Exception;

    /**
     * Receives both a TFS filter id and a Jira filter id alongside the register id.
     */
    HashMap<String, Object> removeFilter(String riskRegisterId, String tfsFilterId, String jiraFilterId,
            Map<String, Object> params) throws Exception;

    HashMap<String, Object> addExistingTfsItems(List<String> itemIds, String riskRegisterId, Map<String, Object> params)
            throws Exception;

    HashMap<String, Object> resyncRisks(List<String> itemIds, String tfsFilterId, String riskRegisterId,
            Map<String, Object> params) throws Exception;

    /**
     * Returns nothing, so a failure reaches the caller only as a thrown exception.
     */
    void tfsWebhookItemReceived(TFSWebhookMappedData mappedData) throws Exception;
}
