package com.bradevan.safe.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    @Autowired
    private PiJourneyService piJourneyService;
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;

    

    /**
     * Copies user name, full name and picture path from userMap onto each conversation's user, in
     * place, on the entities in both maps. Conversations whose user has no id, or whose id is not
     * in userMap, keep their existing values.
     */
    private void populateUserDetailsInConversations(Map<String, ItemLink> itemLinkMap, Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, User> userMap) {
        LOGGER.debug("Populating user details in conversations for {} ItemLinks and {} ItemJiraDependencies",
                     itemLinkMap.size(), itemJiraDependencyMap.size());
        
        for (ItemLink itemLink : itemLinkMap.values()) {
            if (PropertyValidator.isValid(itemLink.getConversations())) {
                for (Conversation conversation : itemLink.getConversations()) {
                    if (PropertyValidator.isValid(conversation.getUser()) &&
                        PropertyValidator.isValid(conversation.getUser().getId())) {
                        // Lookup is by id only, so the same User supplies details to every
                        // conversation by that user.
                        User fullUser = userMap.get(conversation.getUser().getId());
                        if (PropertyValidator.isValid(fullUser)) {
                            // Populate user details from fetched user
                            conversation.getUser().setUserName(fullUser.getUserName());
                            conversation.getUser().setFullName(fullUser.getFullName());
                            conversation.getUser().setPicturePath(fullUser.getPicturePath());
                        }
                    }
                }
            }
        }

        for (ItemJiraDependency itemJiraDependency : itemJiraDependencyMap.values()) {
            if (PropertyValidator.isValid(itemJiraDependency.getConversations())) {
                for (Conversation conversation : itemJiraDependency.getConversations()) {
                    if (PropertyValidator.isValid(conversation.getUser()) &&
                        PropertyValidator.isValid(conversation.getUser().getId())) {
                        User fullUser = userMap.get(conversation.getUser().getId());
                        if (PropertyValidator.isValid(fullUser)) {
                            // Populate user details from fetched user
                            conversation.getUser().setUserName(fullUser.getUserName());
                            conversation.getUser().setFullName(fullUser.getFullName());
                            conversation.getUser().setPicturePath(fullUser.getPicturePath());
                        }
                    }
                }
            }
        }
        
        LOGGER.debug("Completed populating user details in conversations");
    }


    private List<ItemLink> fetchTargetItemLinksWithAggregation(String itemId, String tenant) throws Exception {
        // An invalid item id returns an empty list without touching the database.
        if (!PropertyValidator.isValid(itemId)) {
            return new ArrayList<>();
        }
        
        LOGGER.debug("Fetching target ItemLinks for item: {} using aggregation", itemId);
        List<DBObject> pipe = new ArrayList<>();
        
        // $match - Filter target ItemLinks
        BasicDBObject where = new BasicDBObject(); 

        where.append("$or", Arrays.asList(
            new BasicDBObject("targetFeatureId", itemId),
            new BasicDBObject("targetUserStoryId", itemId),
            new BasicDBObject("targetItemId", itemId)
        ));
        
        // Without a valid tenant, the match runs across all tenants.
        if (PropertyValidator.isValid(tenant))
            where.append("tenant", tenant);
    
        pipe.add(new BasicDBObject("$match", where));
        
        // $lookup - Join with status collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'status','localField':'wfStatus.$id','foreignField':'_id','as':'wfStatus'}")));
        // preserveNullAndEmptyArrays keeps links whose referenced status is missing. Without it,
        // those links would be dropped from the result. The unwind turns the one-element lookup
        // array into an embedded document.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$wfStatus','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with user collection for responsible
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'user','localField':'responsible.$id','foreignField':'_id','as':'responsible'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$responsible','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with user collection for reporter
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'user','localField':'reporter.$id','foreignField':'_id','as':'reporter'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$reporter','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with conversation collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'conversation','localField':'conversations.$id','foreignField':'_id','as':'conversations'}")));

        
        // The conversations lookup is not unwound, so each link stays a single row and keeps all
        // of its conversation documents as an array.
        Map<String, ItemLink> itemLinkMap = executeItemLinkAggregation(pipe, new HashSet<>());
        List<ItemLink> targetItemLinks = new ArrayList<>(itemLinkMap.values());
        
        LOGGER.debug("Fetched {} target ItemLinks with nested objects for item: {}", targetItemLinks.size(), itemId);
        return targetItemLinks;
    }
    

    
    private Map<String, TeamContainer> fetchTeamContainersWithNestedObjects(Set<String> teamContainerIds, String tenant) throws Exception {
        // An empty set returns without querying. The set itself must not be null.
        if (teamContainerIds.isEmpty()) {
            return new HashMap<>();
        }
        
        LOGGER.debug("Fetching {} TeamContainers with nested objects", teamContainerIds.size());
        // Ids that are not valid ObjectId hex strings are silently dropped. If every id is
        // dropped, the $in list is empty and the query matches nothing.
        List<ObjectId> objectIds = teamContainerIds.stream()
            .filter(PropertyValidator::isValid)
            .filter(ObjectId::isValid)
            .map(ObjectId::new)
            .collect(Collectors.toList());
        
        List<DBObject> pipe = new ArrayList<>();

        BasicDBObject where = new BasicDBObject(); 
        where.append("_id", new BasicDBObject("$in", objectIds));

        if (PropertyValidator.isValid(tenant))
            where.append("tenant", tenant);
        
            // The tenant filter is applied only when a tenant is given; otherwise ids match across
            // all tenants.
            pipe.add(new BasicDBObject("$match", where));
        
        // $lookup - Join with team collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'team','localField':'team.$id','foreignField':'_id','as':'team'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$team','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with container collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'container','localField':'container.$id','foreignField':'_id','as':'container'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$container','preserveNullAndEmptyArrays':true}}"));
        
        Map<String, TeamContainer> teamContainerMap = executeTeamContainerAggregation(pipe);
        
        LOGGER.debug("Fetched {} TeamContainers with nested objects", teamContainerMap.size());
        return teamContainerMap;
    }
    
    
    private Map<String, TeamContainer> executeTeamContainerAggregation(List<DBObject> pipe) {
        DBCollection collection = mongoTemplate.getCollection("teamContainer");
        // allowDiskUse lets the lookup stages spill to disk instead of failing once MongoDB's
        // in-memory stage limit is reached.
        AggregationOptions ao = AggregationOptions.builder()
                .allowDiskUse(Boolean.TRUE)
                .build();
        
        // The cursor is closed only after the loop has drained it.
        Cursor cursor = collection.aggregate(pipe, ao);
        Map<String, TeamContainer> teamContainerMap = new HashMap<>();
        
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            TeamContainer teamContainer = new TeamContainer();
            
            // Set basic fields
            Object idObj = dbObject.get("_id");
            if (idObj != null) {
                teamContainer.setId(String.valueOf(idObj));
            }
            
            // Set team from lookup
            Object teamObj = dbObject.get("team");
            // Because the unwind preserves documents with no matching team, the field can be
            // absent; in that case the team stays null.
            if (teamObj instanceof DBObject) {
                DBObject teamDbObj = (DBObject) teamObj;
                Team team = new Team();
                Object teamId = teamDbObj.get("_id");
                if (teamId != null) {
                    team.setId(String.valueOf(teamId));
                }
                Object teamLabel = teamDbObj.get("label");
                if (teamLabel != null) {
                    team.setLabel(String.valueOf(teamLabel));
                }
                Object teamColor = teamDbObj.get("color");
                if (teamColor != null) {
                    team.setColor(String.valueOf(teamColor));
                }
                teamContainer.setTeam(team);
            }
            
            // Set container from lookup
            Object containerObj = dbObject.get("container");
            // A missing container is handled the same way, leaving the container null.
            if (containerObj instanceof DBObject) {
                DBObject containerDbObj = (DBObject) containerObj;
                Container container = new Container();
                Object containerId = containerDbObj.get("_id");
                if (containerId != null) {
                    container.setId(String.valueOf(containerId));
                }
                Object containerLabel = containerDbObj.get("label");
                if (containerLabel != null) {
                    container.setLabel(String.valueOf(containerLabel));
                }
                Object containerSequence = containerDbObj.get("sequence");
                // The sequence may be stored as a double or an int and is normalised to Double.
                // Any other stored type leaves the sequence unset.
                if (containerSequence instanceof Double) {
                    container.setSequence((Double) containerSequence);
                } else if (containerSequence instanceof Integer) {
                    container.setSequence(((Integer) containerSequence).doubleValue());
                }
                Object containerEndDate = containerDbObj.get("endDate");
                if (containerEndDate instanceof Date) {
                    container.setEndDate((Date) containerEndDate);
                }
                teamContainer.setContainer(container);
            }
            
            // The key is the string form of _id, which matches the hex ids the caller passed in.
            teamContainerMap.put(teamContainer.getId(), teamContainer);
        }
        
        cursor.close();
        return teamContainerMap;
    }

    /**
     * A board missing from sessionBoardMap is logged and skipped rather than failing the whole
     * build.
     */
    private Map<String, Object> buildBoardLinkTypesMap(List<SessionBoard> sessionBoards, Map<String,SessionBoard> sessionBoardMap) throws Exception {
        Map<String, Object> boardWithLinkTypesMap = new HashMap<>();
        
        // One mapper is created per call and reused for every board and account.
        ObjectMapper mapper = new ObjectMapper();
        
        for (SessionBoard sessionBoard : sessionBoards) {
            String boardId = sessionBoard.getId();
            SessionBoard board = sessionBoardMap.get(boardId);
            
            if (PropertyValidator.isValid(board)) {
                extractLinkTypes(board, mapper, boardWithLinkTypesMap);
            }
            else {
                LOGGER.debug("Invalid session board: {}", boardId);
            }
        }

        // The map is keyed by link type, not by board, so this count is the number of distinct
        // link types collected.
        LOGGER.debug("Built link types map for {} session boards", boardWithLinkTypesMap.size());
        return boardWithLinkTypesMap;
    }

    private Map<String, Object> buildJiraBoardLinkTypesMap(List<SessionBoard> sessionBoards, Map<String,SessionBoard> sessionBoardMap) throws Exception {
        Map<String, Object> boardWithLinkTypesMap = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        
        for (SessionBoard sessionBoard : sessionBoards) {
            String boardId = sessionBoard.getId();
            SessionBoard board = sessionBoardMap.get(boardId);
            
            if (PropertyValidator.isValid(board)) {
                extractJiraLinkTypes(board, mapper, boardWithLinkTypesMap);
            }
            else {
                LOGGER.debug("Invalid session board: {}", boardId);
            }
        }
        
        LOGGER.debug("Built link types map for {} session boards", boardWithLinkTypesMap.size());
        return boardWithLinkTypesMap;
    }
    
    /**
     * Extracts link types from session board configuration and adds to map
     */
    private void extractLinkTypes(SessionBoard sessionBoard, ObjectMapper mapper, Map<String, Object> boardWithLinkTypesMap) throws Exception {
        // The TFS configuration takes precedence here: when its account is valid, the
        // almConfigurations list is never consulted.
        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
            PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations()) &&
            PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount())) {
            AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
            processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
        }
        else if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
                 PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
            for (AlmConfigurations almConfigurations : sessionBoard.getSession().getAlmConfigurations()) {
                if (PropertyValidator.isValid(almConfigurations.getAlmAccount())) {
                    AlmAccount almAccount = almConfigurations.getAlmAccount();
                    processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
                }
            }
        }
    }
    
    private void processAlmAccountMeta(AlmAccount almAccount, Map<String, Object> boardWithLinkTypesMap, ObjectMapper mapper) throws Exception {
        if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(almAccount.getId())) {
            JiraAlmAccountMeta accountMeta = jiraAlmAccountMetaRepository.findByAlmAccountId(almAccount.getId());
            if (PropertyValidator.isValid(accountMeta)) {
                String linkTypes = accountMeta.getIssueLinkTypes();
                // The stored string is parsed as JSON in one of two shapes. An "issueLinkTypes"
                // array is keyed by each entry's "id". Otherwise a "value" array is keyed by
                // "referenceName". The whole entry map is stored under that key. Entries without a
                // key are skipped. If neither array is present, nothing is added.
                JsonNode root = mapper.readTree(linkTypes);
                if (root.has("issueLinkTypes") && root.get("issueLinkTypes").isArray()) {
                    for (JsonNode node : root.get("issueLinkTypes")) {
                        Map<String, Object> attrMap = mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
                        if (PropertyValidator.isValid(attrMap)) {
                            String id = (String) attrMap.get("id");
                            if (PropertyValidator.isValid(id)) {
                                // The map is shared across all accounts and boards, so a repeated
                                // key overwrites the earlier entry. If two accounts both define id
                                // "10000", the one processed last wins.
                                boardWithLinkTypesMap.put(id, attrMap);
                            }
                        }
                    }
                }
                else if (root.has("value") && root.get("value").isArray()) {
                    for (JsonNode node : root.get("value")) {
                        Map<String, Object> attrMap = mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
                        if (PropertyValidator.isValid(attrMap)) {
                            String referenceName = (String) attrMap.get("referenceName");
                            if (PropertyValidator.isValid(referenceName)) {
                                boardWithLinkTypesMap.put(referenceName, attrMap);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * This is the reverse of the precedence in extractLinkTypes: the almConfigurations list is
     * tried first, and the TFS configuration is used only when the list is not valid.
     */
    private void extractJiraLinkTypes(SessionBoard sessionBoard, ObjectMapper mapper, Map<String, Object> boardWithLinkTypesMap) throws Exception {
        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
            PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
            for (AlmConfigurations almConfigurations : sessionBoard.getSession().getAlmConfigurations()) {
                if (PropertyValidator.isValid(almConfigurations.getAlmAccount())) {
                    AlmAccount almAccount = almConfigurations.getAlmAccount();
                    processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
                }
            }
        }
        else if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
                 PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
            // The account here may be null; processAlmAccountMeta checks it before any lookup.
            AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
            processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
        }
    }

    @Override
    public Map<String, Object> searchUsers(Map<String, Object> requestBody) throws Exception {
        // Search itself is delegated; this method only rewrites picture paths on the returned
        // users.
        Map<String, Object> response = piJourneyService.searchUsers(requestBody);
        
        // Extract users from response and populate profile picture URLs
        @SuppressWarnings("unchecked")
        List<User> users = (List<User>) response.get("users");
        
        if (PropertyValidator.isValid(users) && !users.isEmpty()) {
            // Populate profile picture URLs for all users using S3Utils
            for (User user : users) {
                if (PropertyValidator.isValid(user.getPicturePath())) {
                    // The stored picture path is replaced by the generated URL, so the response
                    // carries the URL rather than the raw path. Users without a valid path are
                    // left unchanged.
                    String imageUrl = S3Utils.getSecureUrl(null, user.getPicturePath(), true);
                    user.setPicturePath(imageUrl);
                }
            }
        }
        
        return response;
    }
}
