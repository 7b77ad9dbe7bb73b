package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Service to handle migration of legacy collaboration boards to the new multi-entity format.
 */
@Service
public class CanvasBoardLegacyMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CanvasBoardLegacyMigrationService.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CollaborationTypeRepository collaborationTypeRepository;

    /**
     * Check for and fix legacy session boards that were saved with the old 'session' field
     * instead of the new 'sessions' field. This handles cases where legacy data exists in MongoDB.
     *
     * @param sessionId The session ID to check for legacy boards
     * @return List of board IDs that were migrated
     */
    public List<String> migrateLegacySessionBoards(String sessionId) {
        List<String> migratedBoardIds = new ArrayList<>();

        try {
            LOGGER.debug("Checking for legacy session boards for sessionId: {}", sessionId);

            // Find boards that have the old 'session' field instead of 'sessions'
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = secureUser.getCurrentCompany().getTenant();

            // The id must be a 24-character hex ObjectId, or the constructor throws and the catch
            // below returns an empty list. Matching is on the DBRef id and only within the
            // caller's tenant.
            DBObject queryDoc = new BasicDBObject("session.$id", new org.bson.types.ObjectId(sessionId));
            queryDoc.put("tenant", tenant );

            // Convert cursor to list
            List<DBObject> legacyDocs = new ArrayList<>();
            // All matches are read into memory before any update, so the loop below never works
            // from an open cursor whose documents it is changing.
            DBCursor cursor = mongoTemplate.getDb().getCollection("canvasBoard")
                    .find(queryDoc);
            while (cursor.hasNext()) {
                legacyDocs.add(cursor.next());
            }
            cursor.close();

            LOGGER.debug("Found {} legacy session boards to migrate", legacyDocs.size());

            for (DBObject doc : legacyDocs) {
                // A null result means the document had no 'session' value and was left unchanged.
                String boardId = migrateLegacySessionDocument(doc);
                if (boardId != null) {
                    migratedBoardIds.add(boardId);
                }
            }

            LOGGER.debug("Successfully migrated {} legacy session boards", migratedBoardIds.size());

        } catch (Exception e) {
            // Any failure here, including a missing user context, is only logged. The returned
            // list then holds the boards migrated before the failure.
            LOGGER.error("Error migrating legacy session boards for sessionId {}: {}", sessionId, e.getMessage(), e);
        }

        return migratedBoardIds;
    }

    /**
     * Check for and fix legacy solution boards that were saved with the old 'solutionBoard' field
     * instead of the new 'solutionBoards' field.
     *
     * @param solutionBoardId The solution board ID to check for legacy boards
     * @return List of board IDs that were migrated
     */
    public List<String> migrateLegacySolutionBoards(String solutionBoardId) {
        List<String> migratedBoardIds = new ArrayList<>();

        try {
            LOGGER.debug("Checking for legacy solution boards for solutionBoardId: {}", solutionBoardId);

            // Find boards that have the old 'solutionBoard' field instead of 'solutionBoards'
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = secureUser.getCurrentCompany().getTenant();

            DBObject queryDoc = new BasicDBObject("solutionBoard.$id", new org.bson.types.ObjectId(solutionBoardId));
            queryDoc.put("tenant" , tenant);

            // Convert cursor to list
            List<DBObject> legacyDocs = new ArrayList<>();
            DBCursor cursor = mongoTemplate.getDb().getCollection("canvasBoard")
                            .find(queryDoc);

            while (cursor.hasNext()) {
                legacyDocs.add(cursor.next());
            }
            cursor.close();

            LOGGER.debug("Found {} legacy solution boards to migrate", legacyDocs.size());

            for (DBObject doc : legacyDocs) {
                String boardId = migrateLegacySolutionDocument(doc);
                if (boardId != null) {
                    migratedBoardIds.add(boardId);
                }
            }

            LOGGER.debug("Successfully migrated {} legacy solution boards", migratedBoardIds.size());

        } catch (Exception e) {
            // Unlike the session variant, this logs the trace as a string rather than passing the
            // exception to the logger.
            LOGGER.error("Error migrating legacy solution boards for solutionBoardId {}: {}",
                    solutionBoardId, StringUtils.getTraceString(e));
        }

        return migratedBoardIds;
    }

    private String migrateLegacySessionDocument(DBObject doc) throws Exception {
        String boardId = doc.get("_id").toString();
        Object sessionData = doc.get("session");

        if (sessionData != null) {
            // Convert legacy 'session' field to new 'sessions' array
            List<Object> sessions = new ArrayList<>();
            // The old single value, as stored, becomes the only element of the new array.
            sessions.add(sessionData);

            // Default to General collaboration type for session boards
            CollaborationType generalType =
                    getOrCreateGeneralType("session");

            // Update document: add sessions array, remove session and workSpaces fields, add default collaboration type
            Update update = new Update()
                    .set("sessions", sessions)
                    .set("collaborationType", generalType)
                    .unset("session")
                    .unset("workSpaces");

            Query query = new Query(Criteria.where("_id").is(boardId));
            // One update both adds the new fields and removes the old ones, so the document never
            // holds 'session' and 'sessions' together.
            mongoTemplate.updateFirst(query, update, "canvasBoard");

            LOGGER.debug("Migrated legacy session board: {}", boardId);
            return boardId;
        }
        return null;
    }

    private String migrateLegacySolutionDocument(DBObject doc) throws Exception {
        String boardId = doc.get("_id").toString();
        Object solutionBoardData = doc.get("solutionBoard");

        if (solutionBoardData != null) {
            // Convert legacy 'solutionBoard' field to new 'solutionBoards' array
            List<Object> solutionBoards = new ArrayList<>();
            // The old single value, as stored, becomes the only element of the new array.
            solutionBoards.add(solutionBoardData);

            // Default to General collaboration type for solution boards
            CollaborationType generalType =
                    getOrCreateGeneralType("solution");

            // Update document: add solutionBoards array, remove solutionBoard and workSpaces fields, add default collaboration type
            Update update = new Update()
                    .set("solutionBoards", solutionBoards)
                    .set("collaborationType", generalType)
                    .unset("solutionBoard")
                    .unset("workSpaces");

            Query query = new Query(Criteria.where("_id").is(boardId));
            // One update both adds the new fields and removes the old ones, so the document never
            // holds 'solutionBoard' and 'solutionBoards' together.
            mongoTemplate.updateFirst(query, update, "canvasBoard");

            LOGGER.debug("Migrated legacy solution board: {}", boardId);
            return boardId;
        }
        return null;
    }

    /**
     * Gets or creates the "General" collaboration type for a specific defaultOrigin.
     *
     * @param defaultOrigin The collaboration type origin to find/create (e.g., "session", "solution")
     * @return CollaborationType The General collaboration type for the specified defaultOrigin
     */
    private CollaborationType getOrCreateGeneralType(String defaultOrigin) {
        try {
            // Try to find existing "General" type
            Query query = new Query();
            // The match uses only title and defaultOrigin, so one "General" type is shared per
            // origin across all tenants.
            query.addCriteria(Criteria.where("title").is("General").and("defaultOrigin").is(defaultOrigin));
            CollaborationType generalType = mongoTemplate.findOne(query, CollaborationType.class);

            if (!PropertyValidator.isValid(generalType)) {
                // Create new "General" type if it doesn't exist
                generalType = new CollaborationType();
                generalType.setTitle("General");
                generalType.setDefaultOrigin(defaultOrigin);
                generalType.setRowStatus(0);

                // The saved entity is returned so its generated id is stored on the boards.
                generalType = collaborationTypeRepository.save(generalType);
                LOGGER.debug("Created new 'General' collaboration type for defaultOrigin '{}' with ID: {}",
                        defaultOrigin, generalType.getId());
            }

            return generalType;
        } catch (Exception e) {
            LOGGER.error("Error getting or creating General collaboration type for defaultOrigin '{}': {}",
                    defaultOrigin, e.getMessage(), e);
            // Return a minimal General type if we can't create one
            CollaborationType fallbackType = new CollaborationType();
            // This object is never persisted. Boards migrated during the failure get the fixed id
            // "general" and not a stored document's id.
            fallbackType.setId("general");
            fallbackType.setTitle("General");
            fallbackType.setDefaultOrigin(defaultOrigin);
            return fallbackType;
        }
    }

    /**
     * Check if legacy boards exist for a given session.
     * This is a quick check without performing migration.
     */
    public boolean hasLegacySessionBoards(String sessionId) {
        try {
            DBObject queryDoc = new BasicDBObject("session.$id", new org.bson.types.ObjectId(sessionId));
            // Unlike the migration methods, this count is not limited to the caller's tenant.
            long count = mongoTemplate.getDb().getCollection("canvasBoard").count(queryDoc);
            return count > 0;
        } catch (Exception e) {
            LOGGER.error("Error checking for legacy session boards: {}", e.getMessage(), e);
            // A malformed id or a database error reads as "no legacy boards".
            return false;
        }
    }

    /**
     * Check if legacy boards exist for a given solution board.
     * This is a quick check without performing migration.
     */
    public boolean hasLegacySolutionBoards(String solutionBoardId) {
        try {
            DBObject queryDoc = new BasicDBObject("solutionBoard.$id", new org.bson.types.ObjectId(solutionBoardId));
            long count = mongoTemplate.getDb().getCollection("canvasBoard").count(queryDoc);
            // Unlike the migration methods, this count is not limited to the caller's tenant.
            return count > 0;
        } catch (Exception e) {
            LOGGER.error("Error checking for legacy solution boards: {}", e.getMessage(), e);
            // A malformed id or a database error reads as "no legacy boards".
            return false;
        }
    }
}
