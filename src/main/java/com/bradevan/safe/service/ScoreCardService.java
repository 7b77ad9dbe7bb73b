/*
 * Declares the score-card operations: lookup by id, and moving WSJF score values in both
 * directions between an item's local score parameters and the external tracker fields that a score
 * card's field mappings name.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.Session;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ScoreCardService {

	ScoreCard findById(String id) throws Exception;

	/**
	 * The boolean picks the target: true writes the item's Jira fields, false its Tfs fields.
	 */
	void saveMappedFieldsToCustomFieldsLocally(Item item, ScoreCard scoreCard, boolean saveIntoJira) throws Exception;

	void updateScorecardFieldsAccordingToMappedFields(Session session, Item item, Map<String, Object> itemMap)
			throws Exception;

	List<ItemJiraFieldMap> getScoreCardOnlyItemJiraFieldMap(List<FieldMapping> fieldMappings, Item item)
			throws Exception;

	void putScoreCardFieldsInItemFromJson(List<FieldMapping> fieldMappings, Item item, JSONObject itemMap)
			throws Exception;

	Map<String, Object> getScoreCardOnlyItemTfsFieldMap(List<FieldMapping> fieldMappings, Item item) throws Exception;

}
