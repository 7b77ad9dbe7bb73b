/*
 * Watches MongoDB change streams, one per collection listed in
 * ChangeStreamOldState.COLLECTION_NAME, and turns each event into change logs. init starts one
 * thread per collection, and each thread runs watchCollection for good. A watcher resumes from a
 * resume token stored per collection and saves the newest token after every event, so a restart
 * carries on where it stopped. Delete events are logged from the stored prior state of the item,
 * and that state is then removed. Inserts and updates become mirror entities that an
 * AbstractCFDLogger compares with the stored prior state; the new mirror then replaces that state,
 * which is kept in changeStreamOldStateRepository keyed by item id.
 */
package com.bradevan.safe.change.stream.service;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.bradevan.safe.persistence.repository.ActiveNodeRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.StringUtils;

import static com.bradevan.safe.utils.PropertyValidator.isValid;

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
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;

@Service
public class ChangeStreamLoggerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeStreamLoggerService.class);
	private final ChangeStreamOldStateRepository changeStreamOldStateRepository;
	private final MongoTemplate mongoTemplate;
	private final DBRefHandler dbRefHandler;
	private final Environment env;
	private final AppConfig.MongoConfig mongoConfig;
	private final AppInitConfigRepository appInitConfigRepository;
	private final ActiveNodeRepository activeNodeRepository;
	private final ResumeTokenRepository resumeTokenRepository;
	


	/**
	 * Compression is switched on in the injected config here, before init asks that config for a
	 * client.
	 */
	@Autowired
	public ChangeStreamLoggerService(final ChangeStreamOldStateRepository changeStreamOldStateRepository,
		AppInitConfigRepository appInitConfigRepository, ActiveNodeRepository activeNodeRepository, MongoTemplate mongoTemplate,
			DBRefHandler dbRefHandler, AppConfig.MongoConfig mongoConfig, Environment env, final ResumeTokenRepository resumeTokenRepository) {
		this.changeStreamOldStateRepository = changeStreamOldStateRepository;
		this.appInitConfigRepository = appInitConfigRepository;
		this.activeNodeRepository = activeNodeRepository;
		this.mongoTemplate = mongoTemplate;
		this.dbRefHandler = dbRefHandler;
		mongoConfig.setEnableCompression(true);
		this.mongoConfig = mongoConfig;
		this.env = env;
		this.resumeTokenRepository = resumeTokenRepository;
		
	}

	/**
	 * Runs once after injection. Any exception is logged and swallowed, so the application still
	 * starts, just without watchers.
	 */
	@PostConstruct
	public void init() {
		try {

			// The variable must be set and equal exactly "true", matched case-sensitively; "TRUE",
			// for example, disables watching.
			if(!isValid(System.getenv("enableTimeSeries")) || !System.getenv("enableTimeSeries").equals("true")) {
				return;
			}

			MongoClient mongoClient = (MongoClient) mongoConfig.mongo();
			// A null replica set status means a standalone server, and change streams need a
			// replica set or sharded cluster.
			if(!isValid(mongoClient.getReplicaSetStatus())) {
				LOGGER.info("Database is not a replica set or cluster, skipping time-series initialization");
				return;
			}

			if (isValid(System.getenv("enableTimeSeries"))
					&& System.getenv("enableTimeSeries").equals("true")) {
				LOGGER.info("Change stream is enabled");
				// The database name comes from the mongo.db property.
				MongoDatabase db = mongoClient.getDatabase(env.getProperty("mongo.db"));

				ChangeStreamOldState.COLLECTION_NAME[] collectionNames = ChangeStreamOldState.COLLECTION_NAME.values();
				// Start a change stream watcher for each collection
				for (ChangeStreamOldState.COLLECTION_NAME collectionName : collectionNames) {
					// Each collection gets its own plain thread, cursor and resume token; the
					// threads share the repositories and mongoTemplate.
					new Thread(() -> watchCollection(db, collectionName)).start();
				}
			} else {
				LOGGER.info("Change stream not enabled");
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}


	}

	/**
	 * Creates each collection's time-series collection if it is absent, then builds the indexes
	 * for all of them.
	 */
	private void initializeCollections(final ChangeStreamOldState.COLLECTION_NAME[] collectionNames, MongoDatabase db) {
		for (ChangeStreamOldState.COLLECTION_NAME collectionName : collectionNames) {
			ServiceUtils.createTimeSeriesCollectionIfNotExists(ServiceUtils.getTimeSeriesCollectionName(collectionName), db);
		}
		ServiceUtils.createIndexForTimeSeriesCollections(mongoTemplate);
	}

	/**
	 * Never returns: after each cursor failure or close it waits and reopens, resuming from the
	 * last saved token.
	 */
	private void watchCollection(MongoDatabase db, ChangeStreamOldState.COLLECTION_NAME collectionName) {
		MongoCollection<Document> collection = db.getCollection(collectionName.name());
		// There is one stored token per collection, found by the collection name.
		ResumeToken resumeTokenObj= resumeTokenRepository.findByCollectionName(collectionName.name());
		long backoffTime = 5000;
		// On the first run for a collection a fresh token is created and saved before any cursor
		// is opened.
		if(!isValid(resumeTokenObj)) {
			resumeTokenObj = ServiceUtils.createValidResumeToken(collectionName);
			resumeTokenRepository.save(resumeTokenObj);
		}
		BsonDocument resumeToken = resumeTokenObj.getResumeToken();

		while (true) {
			// Try-with-resources closes the cursor whether the inner loop ends or throws, before
			// the backoff wait.
			try (MongoCursor<ChangeStreamDocument<Document>> cursor = ServiceUtils.getChangeStreamCursor(collection, resumeTokenObj, collectionName, resumeTokenRepository)) {
				backoffTime = 5000; // Reset backoff once the cursor is open

				while (cursor.hasNext()) {
					ChangeStreamDocument<Document> changeStreamDocument = cursor.next();
					// The token is advanced before processing, so an event whose processing fails
					// is not replayed after a restart.
					resumeToken = changeStreamDocument.getResumeToken();
					resumeTokenObj.setResumeToken(resumeToken);
					resumeTokenObj.setUpdatedAt(new Date());
					try {
						processCursorEntry(changeStreamDocument, collectionName);
					} catch (Exception e) {
                        LOGGER.error("Error processing change stream entry: {}", StringUtils.getTraceString(e));
                    } finally {
						// The token is saved after every event, whether processing succeeded or
						// failed.
						resumeTokenRepository.save(resumeTokenObj);
					}
				}
			} catch (MongoCommandException mongoCommandException) {
				// Code 286 is the case the warning names: the saved token is no longer in the
				// server's history, so it is replaced with a fresh token and saved, and the next
				// pass reopens from there.
				if(mongoCommandException.getErrorCode() == 286){
					LOGGER.warn("ChangeStreamHistoryLost - Resume token no longer valid: {}");
					resumeToken = null; // Reset token
					resumeTokenObj.setResumeToken(ServiceUtils.createValidResumeToken(collectionName).getResumeToken());
					resumeTokenObj.setUpdatedAt(new Date());
					resumeTokenRepository.save(resumeTokenObj);
				} else {
					LOGGER.error("MongoDB connection lost or cursor closed: {}", StringUtils.getTraceString(mongoCommandException));
				}

			} catch (Exception e) {
				LOGGER.error("Unexpected error while watching change stream: {}", StringUtils.getTraceString(e));
			}

			// Reached after every exit from the cursor block, whether by exception or by the
			// cursor running out.
			LOGGER.info("Retrying connection to MongoDB change stream in {} ms...", backoffTime);
			try {
				Thread.sleep(backoffTime);
			} catch (InterruptedException ie) {
				// Restores the interrupt flag that sleep cleared.
				Thread.currentThread().interrupt();
			}
			// Delays grow 5000, 10000, 20000, 40000, then stay at 60000 ms, and drop back to 5000
			// as soon as a cursor opens.
			backoffTime = Math.min(backoffTime * 2, 60000);
		}
	}

	/**
	 * Handles three cases: deletes, events carrying a full document, and events with only a key,
	 * whose document is read back from the collection.
	 */
	private void processCursorEntry(ChangeStreamDocument<Document> changeStreamDocument,
                                    ChangeStreamOldState.COLLECTION_NAME collectionName) throws Exception {
		if(!isValid(changeStreamDocument))
			return;
		Document fullDocument = changeStreamDocument.getFullDocument();

		ObjectMapper mapper = CustomObjectMapper.getMapper();

		// The operation type is matched by enum name, ignoring case, and a delete is handled only
		// if the event has a document key.
		if("DELETE".equalsIgnoreCase(changeStreamDocument.getOperationType().name())
				&& isValid(changeStreamDocument.getDocumentKey())) {
			BsonDocument documentKey = changeStreamDocument.getDocumentKey();
            String id = DBUtils.getIdFromBsonDocument(documentKey);
			handleEntryDeleteCase(id, collectionName);
		} else {
			if(isValid(fullDocument)){
				ObjectId id = fullDocument.get("_id", ObjectId.class);
				// A document whose _id is not an ObjectId gets a null item id.
				String itemId = isValid(id) ? id.toString() : null;
				ChangeStreamOldState changeStreamOldState = changeStreamOldStateRepository.findByItemId(itemId);
				//call this method for normal change stream full document
				handleChangeStreamFromFullDocument(collectionName, fullDocument, changeStreamOldState, mapper);
			} else {
				//no full document in the event: look the document up by its key
				if(isValid(changeStreamDocument.getDocumentKey())
						&& isValid(changeStreamDocument.getDocumentKey().get("_id"))) {

					// The key's _id may be a BsonObjectId or another BSON value.
					Object documentKey = changeStreamDocument.getDocumentKey().get("_id");

					if(documentKey instanceof BsonObjectId) {
						// Unwraps an ObjectId key to its hex string so it can be tested and
						// rebuilt below.
						documentKey = ((BsonObjectId) documentKey).getValue().toString();
					}

					// A valid ObjectId string becomes an ObjectId so it matches stored _id values;
					// any other key is queried as it stands.
					Object documentId = ServiceUtils.isValidObjectId(documentKey.toString()) ? new ObjectId(documentKey.toString()) : documentKey;

					// If the document no longer exists, the result is null and nothing is logged.
					Document dbFullDocument = findFullDocumentById(documentId, collectionName);

					if(isValid(dbFullDocument)) {
						ObjectId id = dbFullDocument.get("_id", ObjectId.class);
						String itemId = isValid(id) ? id.toString() : null;
						ChangeStreamOldState changeStreamOldState = changeStreamOldStateRepository.findByItemId(itemId);
						handleChangeStreamFromFullDocument(collectionName, dbFullDocument, changeStreamOldState, mapper);
					}
				}
			}
		}
	}

    /**
     * Runs a single $match on _id. getUniqueMappedResult gives null when nothing matches and
     * throws if more than one document matches.
     */
    private Document findFullDocumentById(Object id, ChangeStreamOldState.COLLECTION_NAME collectionName) {

        Criteria  criteria= Criteria.where("_id").is(id);
        AggregationOperation match = Aggregation.match(criteria);
        Aggregation aggregation = Aggregation.newAggregation(match);
        AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, collectionName.name(), Document.class);

        return results.getUniqueMappedResult();

    }

	/**
	 * A delete is logged only if a prior state was stored for the item; the logger gets a null
	 * current entity and the stored prior entity.
	 */
	private void handleEntryDeleteCase(String id, ChangeStreamOldState.COLLECTION_NAME collectionName) {
		ChangeStreamOldState oldState = changeStreamOldStateRepository.findByItemId(id);

		if(!isValid(oldState))
		    return;

		String tenant = ServiceUtils.getTenantFromOldState(oldState);
        String timeSeriesCollectionName = ServiceUtils.getTimeSeriesCollectionName(collectionName);
        AbstractCFDLogger cfdLogger = CFDLoggerFactory.createCFDLogger(collectionName, new Date(), null,
                oldState.getBeforeUpdate(), mongoTemplate, tenant, timeSeriesCollectionName);
		cfdLogger.logChangesForDeletion();
        // Removes the prior state once the deletion is logged, so a later insert with the same id
        // starts with no prior state.
        changeStreamOldStateRepository.delete(oldState);
	}

    private void handleChangeStreamFromFullDocument(ChangeStreamOldState.COLLECTION_NAME collectionName,
                                                    Document fullDocument,
			ChangeStreamOldState changeStreamOldState, ObjectMapper mapper) throws Exception {

		// The mirror factory takes both the JSON form and the raw document.
		String fullDocumentJson = mapper.writeValueAsString(fullDocument);
		String timeSeriesCollectionName = ServiceUtils.getTimeSeriesCollectionName(collectionName);
		ObjectId id = fullDocument.get("_id", ObjectId.class);
		String itemId = isValid(id) ? id.toString() : null;
		LOGGER.debug("Processing change stream for document with id:  {} and collection name: {}", itemId, timeSeriesCollectionName);

		String tenant = fullDocument.getString("tenant");

		// On first sight of an item a new state is built with no prior entity, so checkChanges
		// compares the mirror against null.
		if(!isValid(changeStreamOldState)) {
			changeStreamOldState = new ChangeStreamOldState();
			changeStreamOldState.setItemId(itemId);
			changeStreamOldState.setItemType(collectionName.name());
			changeStreamOldState.setTenant(tenant);
		}

		// The tenant is refreshed from the current document each time, so a stored state follows
		// tenant changes.
		changeStreamOldState.setTenant(tenant);

		Object entityMirror = MirrorEntityFactory.createMirrorEntity(collectionName, fullDocumentJson, fullDocument,
				dbRefHandler);

		AbstractCFDLogger cfdLogger = CFDLoggerFactory.createCFDLogger(collectionName, new Date(), entityMirror,
				changeStreamOldState.getBeforeUpdate(), mongoTemplate, changeStreamOldState.getTenant(), timeSeriesCollectionName);
		// Comparison must happen before the prior state is overwritten below; if it throws, the
		// state is not saved and the old prior entity stays.
		cfdLogger.checkChanges();

        changeStreamOldState.setBeforeUpdate(entityMirror);
        changeStreamOldStateRepository.save(changeStreamOldState);
    }


}
