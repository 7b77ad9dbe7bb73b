package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Keeps board statistics and AI insight payloads as JSON files in GridFS. Each file is found again
 * through a generated id stored under "metadata.key".
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

	/**
	 * One default-configured mapper is shared by all calls. It is only used to write and read JSON
	 * here, never reconfigured.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Autowired
	private ConfidenceVoteSurveyService confidenceVoteSurveyService;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	/**
	 * Calculate confidence vote percentage for a session board
	 */
	@SuppressWarnings("unchecked")
	private Double calculateConfidenceVotePercentage(SessionBoard sessionBoard) {
		try {
			// Returns null when there is no board or session, no valid survey, no votes for this
			// board, or any exception. Callers cannot tell these cases apart.
			if (sessionBoard == null || sessionBoard.getSession() == null) {
				return null;
			}

			Session session = sessionBoard.getSession();
			if (!PropertyValidator.isValid(session.getConfidenceVoteSurvey())) {
				return null;
			}

			// Get confidence vote survey results
			Map<String, Object> voting = confidenceVoteSurveyService
					.getAnswersCount(((Questionnaire) session.getConfidenceVoteSurvey().get(0)).getId(), null,
							sessionBoard.getId());

			if (voting == null || !voting.containsKey(sessionBoard.getId())) {
				return null;
			}

			// The answer counts come back keyed by board id, and this entry is read as
			// question-to-count pairs.
			Map<String, Integer> questionAnswers = (Map<String, Integer>) voting.get(sessionBoard.getId());
			double avgVote = calcVoteAvg(questionAnswers);

			// Convert to percentage (assuming max vote is 5)
			return Math.round((avgVote / 5.0) * 100.0 * 100.0) / 100.0;
		} catch (Exception e) {
			LOGGER.error("Error calculating confidence vote percentage for board {}: {}", 
					sessionBoard != null ? sessionBoard.getId() : "null", StringUtils.getTraceString(e));
			return null;
		}
	}

	public String storeData(PIBoardStatsDTO statsDTO) {
		try {
			// A fresh ObjectId string makes each stored file's lookup key unique. The returned key
			// is the only handle for reading the file back.
			String key = String.valueOf(ObjectId.get());

			DBObject metaData = new BasicDBObject();
			metaData.put("key", key);
			// Needs a logged-in user in the current context. Without one the exception is caught
			// and null is returned, so nothing is stored.
			metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());

			// Unlike the other store methods, no "type" is written into this file's metadata.
			byte[] jsonBytes = objectMapper.writeValueAsBytes(statsDTO);
			InputStream stream = new ByteArrayInputStream(jsonBytes);
			mongoConfig.gridFsTemplate().store(stream, "stats_dto.json", "application/json", metaData)
					.toString();

			return key;
		} catch (Exception ex) {
			LOGGER.error("Error in file storeData :" + StringUtils.getTraceString(ex));
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> retrieveData(String key) {
		try {
			// Lookup matches on the key alone, not on tenant or type. If several files match, only
			// the first is read.
			List<GridFSDBFile> gridFsFiles = mongoConfig.gridFsTemplate()
					.find(new Query(Criteria.where("metadata.key").is(key)));

			if (gridFsFiles == null || gridFsFiles.isEmpty()) {
				return null;
			}

			InputStream is = gridFsFiles.get(0).getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			// The whole file is copied into memory before parsing.
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			byte[] jsonBytes = outputStream.toByteArray();
			// Parsed into a plain Map, not the stored DTO type, so nested objects come back as
			// maps and lists.
			return objectMapper.readValue(jsonBytes, Map.class);
		} catch (Exception ex) {
			LOGGER.error("Error while retrieving file data: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Store AI insights data in GridFS and return key
	 */
	private String storeAiInsightsData(Map<String, Object> aiInsights) {
		try {
			String key = String.valueOf(ObjectId.get());

			DBObject metaData = new BasicDBObject();
			metaData.put("key", key);
			metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
			// The "type" tag is only written for reference. The retrieve methods do not filter on
			// it.
			metaData.put("type", "ai_insights_piboardstats");

			byte[] jsonBytes = objectMapper.writeValueAsBytes(aiInsights);
			InputStream stream = new ByteArrayInputStream(jsonBytes);
			mongoConfig.gridFsTemplate()
					.store(stream, "ai_insights_piboardstats.json", "application/json", metaData);

			return key;
		} catch (Exception ex) {
			LOGGER.error("Error storing AI insights data in GridFS: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Reads back the payload written by storeAiInsightsData. It returns null both when no file has
	 * the key and when reading or parsing fails.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> retrieveAiInsightsData(String key) {
		try {
			List<GridFSDBFile> gridFSFiles = mongoConfig.gridFsTemplate()
					.find(new Query(Criteria.where("metadata.key").is(key)));

			if (gridFSFiles == null || gridFSFiles.isEmpty()) {
				return null;
			}

			InputStream is = gridFSFiles.get(0).getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			byte[] jsonBytes = outputStream.toByteArray();
			return objectMapper.readValue(jsonBytes, Map.class);
		} catch (Exception ex) {
			LOGGER.error("Error retrieving AI insights data from GridFS: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Store stats snapshot in GridFS and return key
	 */
	private String storeStatsSnapshot(Map<String, Object> statsSnapshot) {
		try {
			String key = String.valueOf(ObjectId.get());

			DBObject metaData = new BasicDBObject();
			metaData.put("key", key);
			metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
			metaData.put("type", "stats_snapshot");

			byte[] jsonBytes = objectMapper.writeValueAsBytes(statsSnapshot);
			InputStream stream = new ByteArrayInputStream(jsonBytes);
			mongoConfig.gridFsTemplate().store(stream, "stats_snapshot.json", "application/json", metaData);

			return key;
		} catch (Exception ex) {
			LOGGER.error("Error storing stats snapshot in GridFS: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Store AI insights in GridFS and return key
	 */
	private String storeAiInsights(Map<String, Object> aiInsights) {
		try {
			String key = String.valueOf(ObjectId.get());

			DBObject metaData = new BasicDBObject();
			metaData.put("key", key);
			metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
			metaData.put("type", "ai_insights");

			byte[] jsonBytes = objectMapper.writeValueAsBytes(aiInsights);
			InputStream stream = new ByteArrayInputStream(jsonBytes);
			mongoConfig.gridFsTemplate()
					.store(stream, "ai_insights.json", "application/json", metaData);

			return key;
		} catch (Exception ex) {
			LOGGER.error("Error storing AI insights in GridFS: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Retrieve stats snapshot from GridFS
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> retrieveStatsSnapshot(String key) {
		try {
			List<GridFSDBFile> gridFSFiles = mongoConfig.gridFsTemplate()
					.find(new Query(Criteria.where("metadata.key").is(key)));

			if (gridFSFiles == null || gridFSFiles.isEmpty()) {
				return null;
			}

			InputStream is = gridFSFiles.get(0).getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			byte[] jsonBytes = outputStream.toByteArray();
			return objectMapper.readValue(jsonBytes, Map.class);
		} catch (Exception ex) {
			LOGGER.error("Error retrieving stats snapshot from GridFS: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Retrieve AI insights from GridFS
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> retrieveAiInsights(String key) {
		try {
			List<GridFSDBFile> gridFSFiles = mongoConfig.gridFsTemplate()
					.find(new Query(Criteria.where("metadata.key").is(key)));

			if (gridFSFiles == null || gridFSFiles.isEmpty()) {
				return null;
			}

			InputStream is = gridFSFiles.get(0).getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			byte[] jsonBytes = outputStream.toByteArray();
			return objectMapper.readValue(jsonBytes, Map.class);
		} catch (Exception ex) {
			LOGGER.error("Error retrieving AI insights from GridFS: " + StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Delete a GridFS file by key
	 */
	private void deleteGridFSFile(String key) {
		try {
			// Removes every file whose metadata key matches. Failures are only logged, so the
			// caller never learns whether the file is gone.
			mongoConfig.gridFsTemplate().delete(new Query(Criteria
					.where("metadata.key").is(key)));
			LOGGER.debug("Successfully deleted GridFS file with key: {}", key);
		} catch (Exception ex) {
			LOGGER.error("Error deleting GridFS file with key {}: {}", key, StringUtils.getTraceString(ex));
		}
	}

}
