/*
 * Watches MongoDB change streams for every collection listed in
 * ChangeStreamOldState.COLLECTION_NAME and turns each change into entries for a matching
 * time-series collection. At startup, init checks the enableTimeSeries environment variable and
 * the replica-set status, then starts one thread per collection. Each thread sets a system
 * security context and runs watchCollection, which reopens its cursor forever with backoff. Every
 * event goes through processCursorEntry: deletes go to handleEntryDeleteCase, other changes go to
 * handleChangeStreamFromFullDocument. Both compare against the stored ChangeStreamOldState
 * snapshot of the item, and the per-collection resume token is saved after each event.
 */
package com.bradevan.safe.change.stream.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.bradevan.safe.change.stream.dao.ChangeStreamOldStateRepository;
import com.bradevan.safe.change.stream.dao.ResumeTokenRepository;
import com.bradevan.safe.change.stream.factory.CFDLoggerFactory;
import com.bradevan.safe.change.stream.factory.MirrorEntityFactory;
import com.bradevan.safe.change.stream.model.ChangeStreamOldState;
import com.bradevan.safe.change.stream.model.CustomObjectMapper;
import com.bradevan.safe.change.stream.model.ResumeToken;
import com.bradevan.safe.change.stream.service.logger.AbstractCFDLogger;
import com.bradevan.safe.change.stream.utils.ServiceUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ActiveNodeRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ChangeStreamLoggerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeStreamLoggerService.class);
	/**
	 * Holds one snapshot per item id: the last mirror entity seen, used as the "before" state of
	 * the next change.
	 */
	private final ChangeStreamOldStateRepository changeStreamOldStateRepository;
	private final MongoTemplate mongoTemplate;
	private final DBRefHandler dbRefHandler;
	private final Environment env;
	private final AppConfig.MongoConfig mongoConfig;
	private final AppInitConfigRepository appInitConfigRepository;
	private final ActiveNodeRepository activeNodeRepository;
	/**
	 * Stores one resume token per source collection name, so a restart continues after the last
	 * handled event.
	 */
	private final ResumeTokenRepository resumeTokenRepository;

	@Autowired
	public ChangeStreamLoggerService(ChangeStreamOldStateRepository changeStreamOldStateRepository,
			AppInitConfigRepository appInitConfigRepository, ActiveNodeRepository activeNodeRepository,
			MongoTemplate mongoTemplate, DBRefHandler dbRefHandler, AppConfig.MongoConfig mongoConfig, Environment env,
			ResumeTokenRepository resumeTokenRepository) {
		this.changeStreamOldStateRepository = changeStreamOldStateRepository;
		this.appInitConfigRepository = appInitConfigRepository;
		this.activeNodeRepository = activeNodeRepository;
		this.mongoTemplate = mongoTemplate;
		this.dbRefHandler = dbRefHandler;
		// Compression is switched on in the injected config before init calls mongo() on it.
		mongoConfig.setEnableCompression(true);
		this.mongoConfig = mongoConfig;
		this.env = env;
		this.resumeTokenRepository = resumeTokenRepository;
	}

	@PostConstruct
	public void init() {
		try {
			// Watching runs only when enableTimeSeries is exactly "true" (case-sensitive); a
			// missing or different value leaves the service idle.
			if (
					!PropertyValidator.isValid(System.getenv("enableTimeSeries")) ||
							!System.getenv("enableTimeSeries").equals("true")
			) {
				return;
			}

			MongoClient mongoClient = (MongoClient) mongoConfig.mongo();
			// Change streams need a replica set or sharded cluster, so a standalone server ends
			// initialization here.
			if (!PropertyValidator.isValid(mongoClient.getReplicaSetStatus())) {
				LOGGER.info("Database is not a replica set or cluster, skipping time-series initialization");
				return;
			}

			if (PropertyValidator.isValid(System.getenv("enableTimeSeries")) && System.getenv("enableTimeSeries").equals("true")) {
				LOGGER.info("Change stream is enabled");
				MongoDatabase db = mongoClient.getDatabase(env.getProperty("mongo.db"));
				// One thread per enum value; the threads are never joined and their loops never
				// return.
				ChangeStreamOldState.COLLECTION_NAME[] collectionNames = ChangeStreamOldState.COLLECTION_NAME.values();
				for (ChangeStreamOldState.COLLECTION_NAME collectionName : collectionNames) {
					new Thread(() -> {
						// SecurityContextHolder is thread-local by default, so the context must be
						// set inside the new thread, not in init's thread.
						setSystemTenantContext();
						watchCollection(db, collectionName);
					}).start();
				}
			} else {
				LOGGER.info("Change stream not enabled");
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Creates the time-series target collection for each given source collection if it is missing,
	 * then builds the indexes once after all of them exist.
	 */
	private void initializeCollections(ChangeStreamOldState.COLLECTION_NAME[] collectionNames, MongoDatabase db) {
		for (ChangeStreamOldState.COLLECTION_NAME collectionName : collectionNames) {
			ServiceUtils.createTimeSeriesCollectionIfNotExists(ServiceUtils.getTimeSeriesCollectionName(collectionName), db);
		}
		ServiceUtils.createIndexForTimeSeriesCollections(mongoTemplate);
	}

	private void watchCollection(MongoDatabase db, ChangeStreamOldState.COLLECTION_NAME collectionName) {
		MongoCollection<Document> collection = db.getCollection(collectionName.name());
		BsonDocument resumeToken = null;
		ResumeToken resumeTokenObj = resumeTokenRepository.findByCollectionName(collectionName.name());
		// The retry delay in milliseconds; it resets to 5000 whenever a cursor opens.
		long backoffTime = 5000;

		// On the first run for a collection, a fresh token is created and saved right away, so the
		// repository always has a record to update.
		if (!PropertyValidator.isValid(resumeTokenObj)) {
			resumeTokenObj = ServiceUtils.createValidResumeToken(collectionName);
			resumeTokenRepository.save(resumeTokenObj);
		}

		resumeToken = resumeTokenObj.getResumeToken();

		while (true) {
			try {
				// The cursor is built from resumeTokenObj, which is updated in place below, so a
				// reopened cursor resumes after the last handled event.
				try (MongoCursor<ChangeStreamDocument<Document>> cursor =
									 ServiceUtils.getChangeStreamCursor(collection, resumeTokenObj, collectionName,
											 resumeTokenRepository)) {
					backoffTime = 5000;
					while (cursor.hasNext()) {
						ChangeStreamDocument<Document> changeStreamDocument = cursor.next();
						resumeToken = changeStreamDocument.getResumeToken();
						// The token advances before processing, so an event that fails is skipped
						// on restart rather than retried.
						resumeTokenObj.setResumeToken(resumeToken);
						resumeTokenObj.setUpdatedAt(new Date());
						try {
							processCursorEntry(changeStreamDocument, collectionName);
						} catch (Exception e) {
							LOGGER.error("Error processing change stream entry: {}", StringUtils.getTraceString(e));
						} finally {
							// Saving in finally persists the position even when processing threw.
							resumeTokenRepository.save(resumeTokenObj);
						}
					}
				}
			} catch (MongoCommandException mongoCommandException) {
				// Code 286 means the server no longer holds history for the token, as the log text
				// says. A new token replaces it, and events between the two points are not
				// replayed.
				if (mongoCommandException.getErrorCode() == 286) {
					LOGGER.warn("ChangeStreamHistoryLost - Resume token no longer valid: {}");
					resumeToken = ServiceUtils.createValidResumeToken(collectionName).getResumeToken(); // Reset resume token
					resumeTokenObj.setResumeToken(resumeToken);
					resumeTokenObj.setUpdatedAt(new Date());
					resumeTokenRepository.save(resumeTokenObj);
				} else {
					LOGGER.error("MongoDB connection lost or cursor closed: {}", StringUtils.getTraceString(mongoCommandException));
				}
			} catch (Exception e) {
				LOGGER.error("Unexpected error while watching change stream: {}", StringUtils.getTraceString(e));
			}

			// The delay doubles after each retry and is capped at one minute: 5000, 10000, 20000,
			// 40000, 60000, 60000. After a successful open it restarts at 5000.
			LOGGER.info("Retrying connection to MongoDB change stream in {} ms...", backoffTime);
			try {
				Thread.sleep(backoffTime);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
			backoffTime = Math.min(backoffTime * 2, 60000);
		}
	}

	/**
	 * Picks one of three paths, depending on what the event carries: a delete key, a full
	 * document, or only a document key.
	 */
	private void processCursorEntry(ChangeStreamDocument<Document> changeStreamDocument, ChangeStreamOldState.COLLECTION_NAME collectionName) throws Exception {
		if (!PropertyValidator.isValid(changeStreamDocument)) {
			return;
		}
		Document fullDocument = changeStreamDocument.getFullDocument();
		ObjectMapper mapper = CustomObjectMapper.getMapper();

		// Delete events carry no full document, only the key of the removed item.
		if ("DELETE".equalsIgnoreCase(changeStreamDocument.getOperationType().name()) && PropertyValidator.isValid(changeStreamDocument.getDocumentKey())) {
			BsonDocument documentKey = changeStreamDocument.getDocumentKey();
			String id = DBUtils.getIdFromBsonDocument(documentKey);
			handleEntryDeleteCase(id, collectionName);
		} else if (PropertyValidator.isValid(fullDocument)) {
			ObjectId id = fullDocument.get("_id", ObjectId.class);
			String itemId = PropertyValidator.isValid(id) ? id.toString() : null;
			ChangeStreamOldState changeStreamOldState = changeStreamOldStateRepository.findByItemId(itemId);
			handleChangeStreamFromFullDocument(collectionName, fullDocument, changeStreamOldState, mapper);
		} else if (PropertyValidator.isValid(changeStreamDocument.getDocumentKey()) && PropertyValidator.isValid(changeStreamDocument.getDocumentKey().get("_id"))) {
			Object documentKey = changeStreamDocument.getDocumentKey().get("_id");
			if (documentKey instanceof BsonObjectId) {
				documentKey = ((BsonObjectId) documentKey).getValue().toString();
			}

			Object documentId = ServiceUtils.isValidObjectId(documentKey.toString()) ? new ObjectId(documentKey.toString()) : documentKey;
			Document dbFullDocument = findFullDocumentById(documentId, collectionName);
			if (PropertyValidator.isValid(dbFullDocument)) {
				ObjectId id = dbFullDocument.get("_id", ObjectId.class);
				// itemId is null when _id is not an ObjectId.
				String itemId = PropertyValidator.isValid(id) ? id.toString() : null;
				ChangeStreamOldState changeStreamOldState = changeStreamOldStateRepository.findByItemId(itemId);
				handleChangeStreamFromFullDocument(collectionName, dbFullDocument, changeStreamOldState, mapper);
			}
		}
	}

	/**
	 * Returns null both when the document is missing and on any error, so the caller simply skips
	 * the event.
	 */
	private Document findFullDocumentById(Object id, ChangeStreamOldState.COLLECTION_NAME collectionName) {
		try {
			BasicDBObject dbObject = (BasicDBObject) mongoTemplate.getCollection(collectionName.name())
					.findOne(new BasicDBObject("_id", id));
			if (dbObject == null) {
				return null;
			}
			// A JSON round trip converts the legacy BasicDBObject into a Document.
			return Document.parse(dbObject.toJson());
		} catch (Exception e) {
			LOGGER.error("Error finding full document by id: " + id + " in collection: " + collectionName.name(), e);
			return null;
		}
	}

	/**
	 * Logs a deletion from the stored snapshot alone, because the deleted document can no longer
	 * be read.
	 */
	private void handleEntryDeleteCase(String id, ChangeStreamOldState.COLLECTION_NAME collectionName) {
		ChangeStreamOldState oldState = changeStreamOldStateRepository.findByItemId(id);
		// With no snapshot there is no earlier state to log against, so the delete is ignored.
		if (!PropertyValidator.isValid(oldState)) {
			return;
		}
		String tenant = ServiceUtils.getTenantFromOldState(oldState);
		String timeSeriesCollectionName = ServiceUtils.getTimeSeriesCollectionName(collectionName);
		// The new state is null and the old state is the snapshot; the tenant also comes from the
		// snapshot.
		AbstractCFDLogger cfdLogger = CFDLoggerFactory.createCFDLogger(collectionName, new Date(), null, oldState
				.getBeforeUpdate(), mongoTemplate, tenant, timeSeriesCollectionName);
		cfdLogger.logChangesForDeletion();
		// The snapshot is removed only after logging succeeds, so a later document with the same
		// id starts fresh. If logging throws, the snapshot stays.
		changeStreamOldStateRepository.delete(oldState);
	}

	/**
	 * Builds a mirror entity from the document and diffs it against the snapshot's beforeUpdate.
	 * The mirror then becomes the new snapshot.
	 */
	private void handleChangeStreamFromFullDocument(ChangeStreamOldState.COLLECTION_NAME collectionName, Document
			fullDocument, ChangeStreamOldState changeStreamOldState, ObjectMapper mapper) throws Exception {
		String fullDocumentJson = mapper.writeValueAsString(fullDocument);
		String timeSeriesCollectionName = ServiceUtils.getTimeSeriesCollectionName(collectionName);

		ObjectId id = fullDocument.get("_id", ObjectId.class);
		String itemId = PropertyValidator.isValid(id) ? id.toString() : null;
		LOGGER.debug("Processing change stream for document with id:  {} and collection name: {}", itemId, timeSeriesCollectionName);
		String tenant = fullDocument.getString("tenant");
		// On first sight of an item a new snapshot is built; this code sets no beforeUpdate on it.
		if (!PropertyValidator.isValid(changeStreamOldState)) {
			changeStreamOldState = new ChangeStreamOldState();
			changeStreamOldState.setItemId(itemId);
			changeStreamOldState.setItemType(collectionName.name());
			changeStreamOldState.setTenant(tenant);
		}
		// The tenant is refreshed on every event, so the snapshot follows the document's current
		// tenant field.
		changeStreamOldState.setTenant(tenant);

		Object entityMirror = MirrorEntityFactory.createMirrorEntity(collectionName, fullDocumentJson, fullDocument, dbRefHandler);
		AbstractCFDLogger cfdLogger = CFDLoggerFactory.createCFDLogger(collectionName, new Date(), entityMirror, changeStreamOldState
				.getBeforeUpdate(), mongoTemplate, changeStreamOldState.getTenant(), timeSeriesCollectionName);
		cfdLogger.checkChanges();
		// The snapshot is replaced only after checkChanges returns. If it throws, the next event
		// is diffed against the older state.
		changeStreamOldState.setBeforeUpdate(entityMirror);
		changeStreamOldStateRepository.save(changeStreamOldState);
	}

	/**
	 * Authenticates the current thread as user "system" with the ADMIN authority, no credentials
	 * and skipTenant set.
	 */
	private void setSystemTenantContext() {
		SecureUser systemUser = new SecureUser("system", "system");
		systemUser.setSkipTenant(true);
		UsernamePasswordAuthenticationToken authToken =
				new UsernamePasswordAuthenticationToken(systemUser, null, AuthorityUtils.createAuthorityList("ADMIN"));
		SecurityContext ctx = SecurityContextHolder.createEmptyContext();
		ctx.setAuthentication(authToken);
		SecurityContextHolder.setContext(ctx);
	}
}
