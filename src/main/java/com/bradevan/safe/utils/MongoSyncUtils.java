/*
 * Stores, finds and deletes GridFS files through the template from AppConfig.MongoConfig, tagging
 * each stored file with a metadata.issueTypesRef key. Key-based lookups take the first matching
 * file. Every method logs exceptions and returns null or false instead of throwing.
 */
package com.bradevan.safe.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSFile;
import com.bradevan.safe.config.AppConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class MongoSyncUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(MongoSyncUtils.class);

	/**
	 * Encodes the text as UTF-8 and stores it as projectIssueTypes.json under the key, then
	 * returns the key rather than the GridFS id. Storing the same key again adds another file, and
	 * key lookups then read only the first match.
	 */
	public static String storeData(String key, String inputData, AppConfig.MongoConfig mongoConfig) {
		try {
			DBObject metaData = new BasicDBObject();
			metaData.put("issueTypesRef", key);
			InputStream stream = new ByteArrayInputStream(inputData.getBytes(StandardCharsets.UTF_8));

			mongoConfig.gridFsTemplate().store(stream, "projectIssueTypes.json", "application/json", metaData).toString();
			return key;
		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
		}
		return null;
	}

	/**
	 * Returns the new file's GridFS id as a hex string, which retrieveStreamDataById accepts.
	 */
	public static String storeDataBytes(String key, String fileName, String content_type, InputStream stream, AppConfig.MongoConfig mongoConfig) {
		try {
			DBObject metaData = new BasicDBObject();
			metaData.put("issueTypesRef", key);

			GridFSFile savedFile = mongoConfig.gridFsTemplate().store(stream, fileName, content_type, metaData);
			return savedFile.getId().toString();
		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
		}
		return null;
	}

	public static InputStream retrieveStreamDataById(String id, AppConfig.MongoConfig mongoConfig) {

		try {
			// A malformed id makes the ObjectId constructor throw, which is caught and yields
			// null.
			GridFSDBFile gridFsFile = mongoConfig.gridFsTemplate()
					.findOne(new Query(Criteria.where("_id").is(new ObjectId(id))));

			if (!PropertyValidator.isValid(gridFsFile)) {
				return null;
			}

			return gridFsFile.getInputStream();
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
	}

	public static String retrieveData(String key, AppConfig.MongoConfig mongoConfig) {
		InputStream is;
		try {
			List<GridFSDBFile> gridFsFiles = mongoConfig.gridFsTemplate().find(
					new Query(Criteria.where("metadata.issueTypesRef").is(key)));

			if (gridFsFiles.size() <= 0) {
				return null;
			}

			is = gridFsFiles.get(0).getInputStream();
			// Joining lines with a line feed turns CRLF endings into line feeds and drops a
			// trailing line break, so the result can differ from what storeData stored.
			String result = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines()
					.collect(Collectors.joining("\n"));

			return result;

		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
		}
		return null;
	}

	/**
	 * Returns the open stream of the first file tagged with the key, or null when none matches.
	 */
	public static InputStream retrieveStreamData(String key, AppConfig.MongoConfig mongoConfig) {

		try {
			List<GridFSDBFile> gridFsFiles = mongoConfig.gridFsTemplate().find(
					new Query(Criteria.where("metadata.issueTypesRef").is(key)));

			if (gridFsFiles.size() <= 0) {
				return null;
			}

			return gridFsFiles.get(0).getInputStream();

		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
		}
		return null;
	}

	/**
	 * Deletes every file tagged with the key and always returns null.
	 */
	public static String removeData(String key, AppConfig.MongoConfig mongoConfig) {
		try {

			mongoConfig.gridFsTemplate().delete(new Query(Criteria.where("metadata.issueTypesRef").is(key)));

		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));

		}
		return null;
	}

	/**
	 * A failed query also reports false, so false does not prove the key is absent.
	 */
	public static boolean isDataFound(String key, AppConfig.MongoConfig mongoConfig) {
		try {
			List<GridFSDBFile> gridFsFiles = mongoConfig.gridFsTemplate().find(
					new Query(Criteria.where("metadata.issueTypesRef").is(key)));

			if (gridFsFiles.size() <= 0) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			LOGGER.error("Error while checking metadata.issueTypesRef :" + StringUtils.getTraceString(ex));
		}
		return false;
	}
}
