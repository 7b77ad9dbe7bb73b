/*
 * Builds and saves a TimeSeriesLog entry describing how a backlog item changed. checkChanges turns
 * the old and new objects into maps through Gson with LoggerExclusionStrategy and fills the item
 * fields from the new map. It then records either only the differing keys, for an update, or the
 * new fields and status, for a create. The history object is created once per logger and refilled
 * by each call. The findDifferences helpers compare Jackson trees instead of maps and return a
 * nested map of differences.
 */
package com.bradevan.safe.config.interceptor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.strategy.LoggerExclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyAccessor;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BacklogItemChangedLogger {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(BacklogItemChangedLogger.class);
	Gson gson = new GsonBuilder().create();
	Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(
			new LoggerExclusionStrategy()).addDeserializationExclusionStrategy(
			new LoggerExclusionStrategy()).create();
	private Date eventTime;
	/**
	 * Created with the logger, so every checkChanges call on the same instance refills and saves
	 * this one object.
	 */
	private TimeSeriesLog backlogItemHistory = new TimeSeriesLog();
	private Object item;
	private MongoTemplate mongoTemplate;
	private BacklogItemRepository backlogItemRepository;

	public BacklogItemChangedLogger(Object item, Date eventTime,
			MongoTemplate mongoTemplate,
			BacklogItemRepository backlogItemRepository) {
		this.item = item;
		this.eventTime = eventTime;
		this.mongoTemplate = mongoTemplate;
		this.backlogItemRepository = backlogItemRepository;

	} 
 
	public void checkChanges(Object oldState, PropertyAccessor pa) {
		try {
			Type mapType = new TypeToken<Map<String, Object>>() {
			}.getType();

			String oldStateJson = gsonExclusive.toJson(oldState);
			String newStateJson = gsonExclusive.toJson(item);
			Map<String, Object> newStateMap = gsonExclusive.fromJson(
					newStateJson, mapType);
			Map changeAndOnlyLeftRightItemsMap = new HashMap();

			backlogItemHistory.setEventTime(eventTime);
			// The casts to String throw if id, title or almKey parsed as another type; the catch
			// below logs the trace and nothing is saved.
			backlogItemHistory.setItemId((String) newStateMap
					.get("id"));
			backlogItemHistory.setTitle((String) newStateMap.get("title"));
			backlogItemHistory
					.setItemType(TimeSeriesLog.ItemType.BACKLOG_ITEM);

			backlogItemHistory.setEventType(EnumActivityType.CREATED.getCode());
			backlogItemHistory.setKey((String) newStateMap.get("almKey"));

			// old state exists.. update operation. overwrite the above state
			if (PropertyValidator.isValid(oldState)) {

				Map<String, Object> oldStateMap = gsonExclusive.fromJson(
						oldStateJson, mapType);

				MapDifference<String, Object> diffMap = null;
				if (PropertyValidator.isValid(oldStateMap)
						&& PropertyValidator.isValid(newStateMap)) {
					// Maps.difference splits keys into equal, differing and one-sided groups;
					// diffMap stays null when either map fails the validator, which leaves changes
					// empty.
					diffMap = Maps.difference(oldStateMap, newStateMap);
				}
				if (PropertyValidator.isValid(diffMap)) {
					Map<String, Object> differingRightValues = new HashMap<>();
					// set changes
					diffMap.entriesDiffering()
							.forEach(
									(key, valueDifference) -> differingRightValues
											.put(key,
													valueDifference
															.rightValue()));
					// Only the new value of a differing key is kept, and a key found on one side
					// only carries that side's value. Example: old {status: OPEN, a: 1} and new
					// {status: DONE, b: 2} give {status: DONE, a: 1.0, b: 2.0}, since numbers are
					// Double after Gson parsing.
					changeAndOnlyLeftRightItemsMap.putAll(differingRightValues);

					// getting left right changes
					changeAndOnlyLeftRightItemsMap.putAll(diffMap
							.entriesOnlyOnLeft());
					changeAndOnlyLeftRightItemsMap.putAll(diffMap
							.entriesOnlyOnRight());
				}

				// Passing the collected entries through the plain gson to JSON and back copies
				// them into a fresh HashMap of Gson-parsed values.
				String changesJson = gson
						.toJson(changeAndOnlyLeftRightItemsMap);
				HashMap<String, Object> changes = gson.fromJson(changesJson,
						new TypeToken<HashMap<String, Object>>() {
						}.getType());
				backlogItemHistory.setChanges(changes);
				backlogItemHistory.setEventType(EnumActivityType.UPDATED.getCode());
			}
			// old state not exists or unavailable. create operation. overwrite
			// above states
			else {
				Map<String, Object> changes = new HashMap<>();
				// Both entries are put even when their values are null, so the size check below
				// always lets a create entry be saved.
				changes.put("fields", newStateMap.get("fields"));
				changes.put("status", newStateMap.get("status"));
				backlogItemHistory.setChanges(changes);
				// String.valueOf turns a null tenant into the text null; the tenant is set only on
				// this create path.
				if (pa.isReadableProperty("tenant"))
					backlogItemHistory.setTenant(String.valueOf(pa.getPropertyValue("tenant")));

			}
			// An update with no differing keys leaves changes empty and writes nothing.
			if (backlogItemHistory.getChanges() != null
					&& backlogItemHistory.getChanges().size() > 0)
				mongoTemplate.save(backlogItemHistory);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Passes the new tree as node1, so the result holds new values; a parse failure returns null.
	 */
	private Map<String, Object> findDifferences(String newJson, String oldJson) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			JsonNode newJsonNode = objectMapper.readTree(newJson);
			JsonNode oldJsonNode = objectMapper.readTree(oldJson);
			return findJsonDifferencesUtil(newJsonNode, oldJsonNode);
		} catch (Exception ex) {
			StringUtils.getTraceString(ex);
		}
		return null;
	}

	/**
	 * Walks only node1's field names, so fields present only in node2 are ignored. A differing
	 * pair of objects is compared recursively and kept only if something inside differs; any other
	 * difference, or a field missing from node2, records node1's value. Example: node1 {a:1,
	 * b:{c:2, d:3}} and node2 {a:1, b:{c:5, d:3}} give {b:{c:2}}.
	 */
	private Map<String, Object> findJsonDifferencesUtil(JsonNode node1,
			JsonNode node2) {
		Map<String, Object> differences = new HashMap<>();
		if (!node1.equals(node2)) {
			Iterator<String> fieldNames = node1.fieldNames();

			while (fieldNames.hasNext()) {
				String fieldName = fieldNames.next();
				JsonNode value1 = node1.get(fieldName);
				JsonNode value2 = node2.get(fieldName);

				if (value1 != null && value2 != null) {
					if (!value1.equals(value2)) {
						if (value1.isObject() && value2.isObject()) {
							Map<String, Object> nestedDifferences = findJsonDifferencesUtil(
									value1, value2);
							if (!nestedDifferences.isEmpty()) {
								differences.put(fieldName, nestedDifferences);
							}
						} else {
							differences.put(fieldName, value1);
						}
					}
				} else {
					differences.put(fieldName, value1);
				}
			}
		}
		return differences;
	}

	public Gson getGson() {
		return gson;
	}

	public void setGson(Gson gson) {
		this.gson = gson;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public TimeSeriesLog getBacklogItemHistory() {
		return backlogItemHistory;
	}

	public void setBacklogItemHistory(TimeSeriesLog backlogItemHistory) {
		this.backlogItemHistory = backlogItemHistory;
	}

	public Object getItem() {
		return item;
	}

	public void setItem(Object item) {
		this.item = item;
	}

	public MongoTemplate getMongoTemplate() {
		return mongoTemplate;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public BacklogItemRepository getBacklogItemRepository() {
		return backlogItemRepository;
	}

	public void setBacklogItemRepository(
			BacklogItemRepository backlogItemRepository) {
		this.backlogItemRepository = backlogItemRepository;
	}

}
