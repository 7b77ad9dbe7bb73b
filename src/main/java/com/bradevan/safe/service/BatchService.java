/*
 * Declares the batch operations that implementations must provide; several methods declare throws
 * Exception, so every caller has to catch or propagate that checked exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.BaseItemBulkItemsDTO;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contract for batch operations. It covers loading batches and their relations, linking and
 * unlinking backlog items and train relations, sequencing, date and completion-criteria updates,
 * and field lookups. Most results are loosely typed maps.
 */
public interface BatchService {
	public HashMap<String,Object> loadBatchRelationDetails(String batchId) throws Exception;
	public WorkFlow createDefaultBatchGroupWorkflow();
	public WorkFlow createDefaultBatchWorkflow();
	/**
	 * The four boolean flags are separate parameters, so each caller passes every view choice
	 * explicitly, and this method declares no checked exception.
	 */
	public HashMap<String,Object> getAllBatches(String releaseTrainId,boolean isTreeView,
			boolean isListView,boolean isFields,boolean isObjectiveRelationView);
	public HashMap<String,Object> loadBatchId(String batchId) throws Exception;
	/**
	 * Unlike loadBatchId, this returns the Map interface rather than HashMap and declares no
	 * checked exception.
	 */
	public Map<String,Object> loadBatchByKey(String key);
	public Map<String,Object> loadBatchBreadCrumbs(String key) throws Exception;
	public HashMap<String,Object> loadBatchesListBySessionId(String sessionId);
	public HashMap<String,Object> deleteBatchById(HashMap<String,String> batchDetails) throws Exception;
	public List<Item> fetchChildItemsOrUserStories(String id);
	public void unlinkBackLogItemFromBatch(String backlogItemId,String batchId) throws Exception;
	/**
	 * Sequence values arrive as strings, so implementations must parse them.
	 */
	public void updateLinkSequence(String backlogItemId,String batchId, String seqValue) throws Exception;
	public HashMap<String,Object> saveRelationships(Map<String, Object> request) throws Exception;
	public void unlinkArtRelation(Map<String,String> request) throws Exception;
	public HashMap<String,Object> linkBackLogItemToBatch(List<BaseItemLink> links, String batchId) throws Exception;
	public void unlinkRelativeBatch(Map<String,String> request) throws Exception;
	public List<SessionBoard> fetchMinimalSessionBoardsBySessionBoardIds(List<String> sessionBoardIds);
	public HashMap<String,Object> getFieldsForBatch(String batchId);
	/**
	 * Both dates arrive as strings, so parsing and format handling are left to implementations;
	 * the updated BaseItem is returned.
	 */
	public BaseItem updateBatchDates(String batchId,String startDate, String endDate) throws Exception;
	public Map<String, Object> moveBulkItems(BaseItemBulkItemsDTO payload) throws Exception;
	/**
	 * This returns nothing, so the caller-supplied response map is the only parameter here shaped
	 * to carry results back.
	 */
	public void moveItemLinks(Map<String, List<BaseItemLink>> selectedItemsMap, List<String> ids,
			HashMap<String, Object> response) throws Exception;
	/**
	 * The sequence is a string here too, so implementations must parse it as in
	 * updateLinkSequence.
	 */
	public void updateLinkedBatchSequence(String linkedBatchId, String batchId, String sequence) throws Exception;
	/**
	 * This takes only the batch id and a string sequence, with no linked item involved.
	 */
	public void updateBatchSequence(String batchId, String sequence) throws Exception;
	public HashMap<String,Object> saveBatchCompletionCriteria(String batchId, String batchCompletionCriteria) throws Exception;
	public Map<String,Object> createDataForBatchesProgress(Map<String,Object> request) throws Exception;

	/**
	 * Unlike getFieldsForBatch, this and fetchFieldsForBatchGroup take no batch id and return
	 * typed Fields lists.
	 */
	public List<Fields> fetchFieldsForBatch() throws Exception;

	public List<Fields> fetchFieldsForBatchGroup() throws Exception;

	/**
	 * Only a type string is passed, and the answer is a plain boolean.
	 */
	public boolean isConfiguredFieldEmptyForFieldTemplate(String type) throws Exception;
}
