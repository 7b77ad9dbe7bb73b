package com.bradevan.safe.change.stream.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.bradevan.safe.ReadDbPropertiesPostInit;
import com.bradevan.safe.change.stream.dao.ResumeTokenRepository;
import com.bradevan.safe.change.stream.model.ChangeStreamOldState;
import com.bradevan.safe.change.stream.model.ResumeToken;
import com.bradevan.safe.persistence.entity.ActiveNode;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.ActiveNodeRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ServiceUtils {
	private final static Logger LOGGER = LoggerFactory.getLogger(ServiceUtils.class);

	/**
	 * 24 hex digits in either case, the text form of a 12-byte ObjectId.
	 */
	public static boolean isValidObjectId(String objectId) {
		if (objectId == null || objectId.length() != 24) {
			return false;
		}
		for (int i = 0; i < objectId.length(); i++) {
			char c = objectId.charAt(i);
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends "TimeSeries" to the constant's name, e.g. constant A gives "ATimeSeries".
	 */
	public static String getTimeSeriesCollectionName(ChangeStreamOldState.COLLECTION_NAME collectionName) {
		String timeSeriesCollectionName = collectionName.name();
		// return the timeseries collection with the given collection name.
		return timeSeriesCollectionName + "TimeSeries";
	}

	public static void createTimeSeriesCollectionIfNotExists(String collectionName, MongoDatabase db) {
		// Check if the collection already exists
		boolean collectionExists = db.listCollectionNames()
				.into(new ArrayList<>())
				.contains(collectionName);

		if (!collectionExists) {
			// Create the time-series collection
			Document command = new Document("create", collectionName)
					.append("timeseries", new Document("timeField", "eventTime")
							.append("metaField", "meta")
					);

			db.runCommand(command);
			LOGGER.info("Created time-series collection: {}", collectionName);
		} else {
			LOGGER.info("Collection already exists: {}", collectionName);
		}
	}

	public static void createIndexForTimeSeriesCollections(MongoTemplate mongoTemplate) {
		try {
			List<Map<String, Object>> indexList = readIndexFile();
			indexList
					.forEach(indexMap -> {
						// A failure on one index is logged and the remaining indexes are still
						// created.
						try {
							mongoTemplate.getDb()
									.getCollection(indexMap.get("collection").toString())
									.createIndex((BasicDBObject) indexMap.get("index_attrib"));
						} catch (Exception ex) {
							LOGGER.error(ex.getMessage());
						}
					});

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Each line must be one JSON object with "collection" and "key"; a missing file gives an empty
	 * list.
	 */
	private static List<Map<String, Object>> readIndexFile() throws JsonSyntaxException, IOException {
		InputStream inputStream = ServiceUtils.class.getResourceAsStream("/timeseries_index/index.json");
		if (inputStream == null) return new LinkedList<>();
		InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(streamReader);
		List<Map<String, Object>> indexList = new LinkedList<>();
		// Define the type to deserialize each JSON line into a Map<String, Object>
		Type mapType = new TypeToken<Map<String, Object>>() {
		}.getType();
		Gson gson = new Gson();
		String line;
		// Read the file line by line (assuming each line is a separate JSON object)
		while ((line = reader.readLine()) != null) {
			// A blank line or one without "key" throws here, and the caller then creates none of
			// the indexes.
			Map<String, Object> map = gson.fromJson(line, mapType);
			Map<String, Object> map2 = (Map<String, Object>) map.get("key");
			DBObject indexOptions = new BasicDBObject();
			Map<String, Object> indexFileMap = new HashMap<>();
			map2.keySet().forEach(key -> {
				// Every key field becomes ascending whatever the file says, e.g. {"a":-1,"b":1}
				// gives {a:1, b:1}.
				indexOptions.put(key, 1);
			});
			indexFileMap.put("collection", map.get("collection"));
			indexFileMap.put("index_attrib", indexOptions);
			indexList.add(indexFileMap);
		}
		return indexList;
	}


	/**
	 * Any failure while resuming falls back to a fresh stream, but only error 286
	 * (ChangeStreamHistoryLost) also overwrites the stored token; other failures leave the stored
	 * record as it was.
	 */
	public static MongoCursor<ChangeStreamDocument<Document>> getChangeStreamCursor(MongoCollection<Document> collection, ResumeToken resumeTokenObj, ChangeStreamOldState.COLLECTION_NAME collectionName, ResumeTokenRepository resumeTokenRepository) {
		if (collection == null) {
			throw new IllegalArgumentException("collection is null");
		}
		MongoCursor<ChangeStreamDocument<Document>> cursor = null;

		boolean isResumeTokenInvalid = false;
		try {
			if (resumeTokenObj.getResumeToken() != null) {
				LOGGER.info("{}: Resuming change stream using resume token.", collection.getNamespace().getCollectionName());
				cursor = collection.watch().resumeAfter(resumeTokenObj.getResumeToken()).iterator();
			}
		} catch (MongoCommandException e) {
			if (e.getErrorCode() == 286) { // ChangeStreamHistoryLost
				LOGGER.warn("{}: ChangeStreamHistoryLost - Resume token is no longer valid. Resetting token and starting a fresh stream.", collection.getNamespace().getCollectionName());
				isResumeTokenInvalid = true;
			} else {
				LOGGER.error("Unexpected error resuming change stream with token. Starting fresh stream.", e);
			}
		}catch (Exception e) {
			LOGGER.error("Failed to resume change stream with token. Discarding the old token and starting a fresh stream.", e);
		}

		if (cursor == null || isResumeTokenInvalid) {
			LOGGER.info("{}: Starting fresh change stream without resume token.", collection.getNamespace().getCollectionName());
			cursor = collection.watch().iterator();
			// The replacement record carries only the collection name and time, no resume token,
			// so the next start opens a fresh stream rather than failing on the lost history
			// again.
			if(isResumeTokenInvalid) {
				// store a fresh token in place of the invalid one
				ResumeToken freshToken = createValidResumeToken(collectionName);
				// reuse the old _id so the existing record is overwritten
				freshToken.setId(resumeTokenObj.getId()); 
				resumeTokenRepository.save(freshToken);
			}
		}
		return cursor;
	}
	
	public static ResumeToken createValidResumeToken(ChangeStreamOldState.COLLECTION_NAME collectionName) {
		ResumeToken resumeTokenObj;
		resumeTokenObj = new ResumeToken();
		resumeTokenObj.setCollectionName(collectionName.name());
		resumeTokenObj.setUpdatedAt(new Date());
		return resumeTokenObj;
	}

	/**
	 * Checks whether the job is handled by another node. Active nodes are
	 * sorted by their created at field and the earliest one is the primary node.
	 * Any node that registered after the primary node stands as backup node.
	 *
	 * @param appInitConfigRepository repository holding the multi node setting
	 * @param activeNodeRepository repository of registered nodes
	 * @return true if this node must not process the job
	 */
	public static boolean isUnderProcessByNode(AppInitConfigRepository appInitConfigRepository, ActiveNodeRepository activeNodeRepository) {
		try {
			if (!PropertyValidator.isValid(appInitConfigRepository.findAll())) {
				return false;
			}
			// Only the first config record is read.
			AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
			if (!appInitConfig.isEnableMultiNode()) {
				// Multi node processing is disabled
				return false;
			}
			List<ActiveNode> activeNodes = activeNodeRepository.findAll();
			if (PropertyValidator.isValid(activeNodes)) {
				// Sort the node list by the created at field.
				// The node that ran first will be the primary node and rest will be secondary
				activeNodes.sort(Comparator.comparingLong(ActiveNode::getCreatedAt));
				// True unless this node has the earliest createdAt.
				return !(activeNodes.get(0).getNodeId().equals(ReadDbPropertiesPostInit.nodeId));
			}
			// No active nodes recorded: do not start the job on this node
			LOGGER.debug("No Node available for Primary selection ");
			return true;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return false;
	}

	public static String getTenantFromOldState(ChangeStreamOldState oldState) {
		if (!PropertyValidator.isValid(oldState)) return null;
		Type mapType = new TypeToken<Map<String, Object>>() {
		}.getType();
		Gson gson = new Gson();
		// Round-trips through JSON to read "tenant" as a map entry; Gson turns JSON numbers into
		// Double, so a numeric tenant 5 comes back as "5.0".
		String oldStateJson = gson.toJson(oldState.getBeforeUpdate());
		Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);
		// Null when the before-update state has no tenant.
		return oldStateMap.get("tenant") != null ? oldStateMap.get("tenant").toString() : null;
	}

	/**
	 * Tries an object first, then an array; the rejected input is logged at info level.
	 */
	public static boolean isValidJson(String jsonString) {
		try {
			// Try parsing as JSON object
			new JSONObject(jsonString);
			return true;
		} catch (JSONException e) {
			try {
				// If not an object, try parsing as JSON array
				new JSONArray(jsonString);
				return true;
			} catch (JSONException ex) {
				LOGGER.info("Invalid Json Object ," + "Method: isValidJson: Field: JsonString: " + jsonString);
				return false;
			}
		}
	}
}
