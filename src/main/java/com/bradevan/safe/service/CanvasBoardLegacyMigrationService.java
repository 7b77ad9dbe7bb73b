package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumCollaborationType;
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
 * Converts canvas boards from a single session or solutionBoard reference to the sessions or
 * solutionBoards array, and tags each converted board with the "General" collaboration type for
 * its origin.
 */
@Service
public class CanvasBoardLegacyMigrationService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CanvasBoardLegacyMigrationService.class);
    
    @Autowired
    private MongoTemplate mongoTemplate;
    
    @Autowired
    private CollaborationTypeRepository collaborationTypeRepository;
    
    /**
     * Migrates legacy session boards that have the old 'session' field to the new 'sessions' array structure
     * @param sessionId The session ID to migrate
     * @return List of migrated board IDs
     */
    public List<String> migrateLegacySessionBoards(String sessionId) {
        // Never throws. Any error, including a sessionId that is not a valid ObjectId or a missing
        // user context, is logged, and the ids migrated up to that point are returned.
        List<String> migratedBoardIds = new ArrayList<>();
        
        try {
            LOGGER.debug("Checking for legacy session boards for sessionId: {}", sessionId);
            
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = secureUser.getCurrentCompany().getTenant();
            
            // Query for boards with old 'session' field structure
            DBObject queryDoc = new BasicDBObject("session.$id", new org.bson.types.ObjectId(sessionId));
            // Limited to the current user's tenant. hasLegacySessionBoards has no tenant filter,
            // so it can report boards this method does not touch.
            queryDoc.put("tenant", tenant);
            
            // Find all documents that have old structure (session field instead of sessions array)
            List<DBObject> legacyDocs = new ArrayList<>();
            // All matches are collected and the cursor closed before any board is rewritten, so no
            // update runs while the cursor is open.
            DBCursor cursor = mongoTemplate.getDb().getCollection("canvasBoard").find(queryDoc);
            while (cursor.hasNext()) {
                legacyDocs.add(cursor.next());
            }
            cursor.close();
            
            LOGGER.debug("Found {} legacy session boards to migrate", legacyDocs.size());
            
            // Each board is updated separately. An error stops the loop, and boards already
            // updated stay migrated.
            for (DBObject doc : legacyDocs) {
                String boardId = migrateLegacySessionDocument(doc);
                if (boardId != null) {
                    migratedBoardIds.add(boardId);
                }
            }
            
            LOGGER.debug("Successfully migrated {} legacy session boards", migratedBoardIds.size());
            
        } catch (Exception e) {
            LOGGER.error("Error migrating legacy session boards for sessionId {}: {}", sessionId, e.getMessage(), e);
        }
        
        return migratedBoardIds;
    }
    
    /**
     * Migrates legacy solution boards that have the old 'solutionBoard' field to the new 'solutionBoards' array structure
     * @param solutionBoardId The solution board ID to migrate
     * @return List of migrated board IDs
     */
    public List<String> migrateLegacySolutionBoards(String solutionBoardId) {
        // Same error handling and tenant scope as migrateLegacySessionBoards.
        List<String> migratedBoardIds = new ArrayList<>();
        
        try {
            LOGGER.debug("Checking for legacy solution boards for solutionBoardId: {}", solutionBoardId);
            
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = secureUser.getCurrentCompany().getTenant();
            
            // Query for boards with old 'solutionBoard' field structure
            DBObject queryDoc = new BasicDBObject("solutionBoard.$id", new org.bson.types.ObjectId(solutionBoardId));
            queryDoc.put("tenant", tenant);
            
            // Find all documents that have old structure (solutionBoard field instead of solutionBoards array)
            List<DBObject> legacyDocs = new ArrayList<>();
            DBCursor cursor = mongoTemplate.getDb().getCollection("canvasBoard").find(queryDoc);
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
            LOGGER.error("Error migrating legacy solution boards for solutionBoardId {}: {}", solutionBoardId, StringUtils.getTraceString(e));
        }
        
        return migratedBoardIds;
    }
    
    /**
     * Migrates a legacy session document from old structure to new structure
     * @param doc The legacy document
     * @return The board ID of the migrated document
     */
    private String migrateLegacySessionDocument(DBObject doc) throws Exception {
        String boardId = doc.get("_id").toString();

        Object sessionData = doc.get("session");
        if (sessionData != null) {
            // Create sessions array with the single session
            List<Object> sessions = new ArrayList<>();
            sessions.add(sessionData);

            CollaborationType generalType = getOrCreateGeneralType("session");

            // The new array, the type and both unsets go in one single-document update, so a board
            // never holds both the old field and the new array. Workspaces are dropped at the same
            // time.
            Update update = new Update()
                    .set("sessions", sessions)
                    .set("collaborationType", generalType)
                    .unset("session")
                    .unset("workSpaces");
            
            Query query = new Query(Criteria.where("_id").is(boardId));
            mongoTemplate.updateFirst(query, update, "canvasBoard");
            
            LOGGER.debug("Migrated legacy session board: {}", boardId);
            return boardId;
        }
        
        return null;
    }
    
    /**
     * Migrates a legacy solution document from old structure to new structure
     * @param doc The legacy document
     * @return The board ID of the migrated document
     */
    private String migrateLegacySolutionDocument(DBObject doc) throws Exception {
        String boardId = doc.get("_id").toString();
        
        // Create solutionBoards array with the single solutionBoard
        Object solutionBoardData = doc.get("solutionBoard");
        if (solutionBoardData != null) {
            List<Object> solutionBoards = new ArrayList<>();
            solutionBoards.add(solutionBoardData);
            
            CollaborationType generalType = getOrCreateGeneralType("solution");

            // Same single-update rule as the session migration, keyed on solutionBoard.
            Update update = new Update()
                    .set("solutionBoards", solutionBoards)
                    .set("collaborationType", generalType)
                    .unset("solutionBoard")
                    .unset("workSpaces");
            
            Query query = new Query(Criteria.where("_id").is(boardId));
            mongoTemplate.updateFirst(query, update, "canvasBoard");
            
            LOGGER.debug("Migrated legacy solution board: {}", boardId);
            return boardId;
        }
        
        return null;
    }
    
    /**
     * Gets or creates the "General" collaboration type with the specified defaultOrigin
     * @return The CollaborationType object (existing or newly created)
     */
    private CollaborationType getOrCreateGeneralType(String defaultOrigin) {
        // Finds the General type by title and origin and saves a new one when none is found. On
        // any error it returns an unsaved placeholder with id "general", which callers still write
        // into the board.
        try {
            // First, try to find existing "General" collaboration type with the specified defaultOrigin
            Query query = new Query();
            query.addCriteria(Criteria.where("title").is(EnumCollaborationType.GENERAL.getTitle())
                    .and("defaultOrigin").is(defaultOrigin));
            
            CollaborationType generalType = mongoTemplate.findOne(query, CollaborationType.class);
            
            if (!PropertyValidator.isValid(generalType)) {
                // Create new "General" collaboration type if it doesn't exist
                generalType = new CollaborationType();
                generalType.setTitle(EnumCollaborationType.GENERAL.getTitle());
                generalType.setDefaultOrigin(defaultOrigin);
                generalType.setRowStatus(0);
                
                generalType = collaborationTypeRepository.save(generalType);
                LOGGER.debug("Created new 'General' collaboration type for defaultOrigin '{}' with ID: {}", 
                    defaultOrigin, generalType.getId());
            }
            
            return generalType;
        } catch (Exception e) {
            LOGGER.error("Error getting or creating General collaboration type for defaultOrigin '{}': {}", 
                defaultOrigin, e.getMessage(), e);
            
            // Fallback: return a basic CollaborationType with GENERAL title
            CollaborationType fallbackType = new CollaborationType();
            fallbackType.setId("general");
            fallbackType.setTitle("General");
            fallbackType.setDefaultOrigin(defaultOrigin);
            return fallbackType;
        }
    }
    
    /**
     * Checks if a session has any legacy boards that need migration
     * @param sessionId The session ID to check
     * @return true if there are legacy boards, false otherwise
     */
    public boolean hasLegacySessionBoards(String sessionId) {
        // Counts across all tenants. An invalid id or any error gives false.
        try {
            DBObject queryDoc = new BasicDBObject("session.$id", new org.bson.types.ObjectId(sessionId));
            long count = mongoTemplate.getDb().getCollection("canvasBoard").count(queryDoc);
            return count > 0;
        } catch (Exception e) {
            LOGGER.error("Error checking for legacy session boards: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Checks if a solution board has any legacy boards that need migration
     * @param solutionBoardId The solution board ID to check
     * @return true if there are legacy boards, false otherwise
     */
    public boolean hasLegacySolutionBoards(String solutionBoardId) {
        try {
            // Same as hasLegacySessionBoards: no tenant filter, and any error gives false.
            DBObject queryDoc = new BasicDBObject("solutionBoard.$id", new org.bson.types.ObjectId(solutionBoardId));
            long count = mongoTemplate.getDb().getCollection("canvasBoard").count(queryDoc);
            return count > 0;
        } catch (Exception e) {
            LOGGER.error("Error checking for legacy solution boards: {}", e.getMessage(), e);
            return false;
        }
    }
}
