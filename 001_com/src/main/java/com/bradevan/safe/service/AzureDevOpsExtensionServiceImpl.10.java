package com.bradevan.safe.service;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.alm.jira.bo.JiraStatusCategory;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);
    
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * This loads dependencies by id together with their status, responsible user, reporter and
     * conversations. The result is keyed by dependency id, and an empty id set returns an empty
     * map without querying.
     */
    private Map<String, ItemJiraDependency> fetchItemJiraDependenciesWithNestedObjects(Set<String> itemJiraDependencyIds, String tenant, Set<String> userIds) throws Exception {
        if (itemJiraDependencyIds.isEmpty()) {
            return new HashMap<>();
        }
        LOGGER.debug("Fetching {} ItemJiraDependencies with nested objects", itemJiraDependencyIds.size());
        // Blank or malformed ids are dropped silently. If none survive, $in gets an empty list and
        // matches nothing, so the result is an empty map.
        List<ObjectId> objectIds = itemJiraDependencyIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());
        List<DBObject> pipe = new ArrayList<>();
        BasicDBObject where = new BasicDBObject();

        where.append("_id", new BasicDBObject("$in", objectIds));
        // The tenant filter is applied only when a valid tenant is given. Without one, matching
        // ids are returned from every tenant.
        if (PropertyValidator.isValid(tenant)) {
            where.append("tenant", tenant);
        }
        // The $match runs first so that the lookups below only touch the selected dependencies.
        pipe.add(new BasicDBObject("$match", where));

        // Use $lookup for wfStatus
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'status','localField':'wfStatus.$id','foreignField':'_id','as':'wfStatus'}")));
        // With preserveNullAndEmptyArrays, a dependency whose status reference is missing or
        // points at no document is still returned, just without wfStatus. Without it, such
        // dependencies would disappear from the result. The unwind also turns the one-element
        // lookup array into a single document, which the instanceof DBObject check in the mapping
        // expects.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$wfStatus','preserveNullAndEmptyArrays':true}}"));

        // Use $lookup for responsible user
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'user','localField':'responsible.$id','foreignField':'_id','as':'responsible'}")));
        // This keeps dependencies with no matching responsible user and makes responsible a single
        // document rather than an array.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$responsible','preserveNullAndEmptyArrays':true}}"));

        // Use $lookup for reporter user
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'user','localField':'reporter.$id','foreignField':'_id','as':'reporter'}")));
        // This keeps dependencies with no matching reporter and makes reporter a single document
        // rather than an array.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$reporter','preserveNullAndEmptyArrays':true}}"));

        // Use $lookup for conversations
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'conversation','localField':'conversations.$id','foreignField':'_id','as':'conversations'}")));

        Map<String, ItemJiraDependency> itemJiraDependencyMap = executeItemJiraDependencyAggregation(pipe, userIds);
        LOGGER.debug("Fetched {} ItemJiraDependencies with nested objects", itemJiraDependencyMap.size());
        return itemJiraDependencyMap;
    }
    
    /**
     * This maps each aggregated dependency by hand into an ItemJiraDependency. A field that is
     * absent, or has an unexpected type where instanceof is checked, leaves the matching property
     * at its default.
     */
    private Map<String, ItemJiraDependency> executeItemJiraDependencyAggregation(List<DBObject> pipe, Set<String> userIds) {
        DBCollection collection = mongoTemplate.getCollection("itemJiraDependency");
        // allowDiskUse lets the lookup and unwind stages spill to disk instead of failing when a
        // stage exceeds the server's in-memory limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        Cursor cursor = collection.aggregate(pipe, ao);
        Map<String, ItemJiraDependency> itemJiraDependencyMap = new HashMap<>();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            ItemJiraDependency itemJiraDependency = new ItemJiraDependency();
            
            // Regular fields
            Object idObj = dbObject.get("_id");
            if (idObj != null) {
                itemJiraDependency.setId(String.valueOf(idObj));
            }
            
            Object description = dbObject.get("description");
            if (description != null) {
                itemJiraDependency.setDescription(String.valueOf(description));
            }
            
            Object richDescription = dbObject.get("richDescription");
            if (richDescription != null) {
                itemJiraDependency.setRichDescription(String.valueOf(richDescription));
            }
            
            Object dueDate = dbObject.get("dueDate");
            // Only real Date values are copied. A dueDate stored in any other type, such as a
            // string, leaves the property unset.
            if (dueDate instanceof Date) {
                itemJiraDependency.setDueDate((Date) dueDate);
            }
            
            Object raisedOn = dbObject.get("raisedOn");
            if (raisedOn instanceof Date) {
                itemJiraDependency.setRaisedOn((Date) raisedOn);
            }
            
            Object solutionId = dbObject.get("solutionId");
            if (solutionId != null) {
                itemJiraDependency.setSolutionId(String.valueOf(solutionId));
            }
            
            Object direction = dbObject.get("direction");
            if (direction != null) {
                itemJiraDependency.setDirection(String.valueOf(direction));
            }
            
            Object sourceItemId = dbObject.get("sourceItemId");
            if (sourceItemId != null) {
                itemJiraDependency.setSourceItemId(String.valueOf(sourceItemId));
            }
            
            Object targetItemId = dbObject.get("targetItemId");
            if (targetItemId != null) {
                itemJiraDependency.setTargetItemId(String.valueOf(targetItemId));
            }
            
            Object sessionBoardId = dbObject.get("sessionBoardId");
            if (sessionBoardId != null) {
                itemJiraDependency.setSessionBoardId(String.valueOf(sessionBoardId));
            }
            
            Object tfsLinkType = dbObject.get("tfsLinkType");
            if (tfsLinkType != null) {
                itemJiraDependency.setTfsLinkType(String.valueOf(tfsLinkType));
            }
        
            // Handle embedded JiraIssueLinkType object
            Object linkType = dbObject.get("linkType");
            if (linkType != null) {
                // linkType must be stored as an embedded document. Any other non-null value throws
                // ClassCastException and aborts the whole fetch.
                BasicDBObject linkTypeObj = (BasicDBObject) linkType;
                JiraIssueLinkType jiraIssueLinkType = new JiraIssueLinkType();
                jiraIssueLinkType.setName(linkTypeObj.getString("name"));
                jiraIssueLinkType.setInward(linkTypeObj.getString("inward"));
                jiraIssueLinkType.setOutward(linkTypeObj.getString("outward"));
                jiraIssueLinkType.setJiraId(linkTypeObj.getString("jiraId"));
                itemJiraDependency.setLinkType(jiraIssueLinkType);
            }
            
            // Handle TFS embedded objects using manual mapping
            Object targetTFSItemObj = dbObject.get("targetTFSItem");
            if (targetTFSItemObj instanceof DBObject) {
                DBObject targetTFSItemDbObj = (DBObject) targetTFSItemObj;
                TFSIssue targetTFSItem = new TFSIssue();
                
                Object tfsId = targetTFSItemDbObj.get("tfsId");
                if (tfsId != null) {
                    targetTFSItem.setTfsId(String.valueOf(tfsId));
                }
                
                Object tfsTitle = targetTFSItemDbObj.get("title");
                if (tfsTitle != null) {
                    targetTFSItem.setTitle(String.valueOf(tfsTitle));
                }
                
                Object tfsState = targetTFSItemDbObj.get("state");
                if (tfsState != null) {
                    // The stored key is "state", but it maps to the status property of TFSIssue.
                    targetTFSItem.setStatus(String.valueOf(tfsState));
                }
                
                Object url = targetTFSItemDbObj.get("url");
                if (url != null) {
                    targetTFSItem.setUrl(String.valueOf(url));
                }
                
                Object apiURL = targetTFSItemDbObj.get("apiURL");
                if (apiURL != null) {
                    targetTFSItem.setApiURL(String.valueOf(apiURL));
                }
                
                itemJiraDependency.setTargetTFSItem(targetTFSItem);
            }
            
            Object sourceTFSItemObj = dbObject.get("sourceTFSItem");
            if (sourceTFSItemObj instanceof DBObject) {
                DBObject sourceTFSItemDbObj = (DBObject) sourceTFSItemObj;
                TFSIssue sourceTFSItem = new TFSIssue();
                
                Object tfsId = sourceTFSItemDbObj.get("tfsId");
                if (tfsId != null) {
                    sourceTFSItem.setTfsId(String.valueOf(tfsId));
                }
                
                Object tfsTitle = sourceTFSItemDbObj.get("title");
                if (tfsTitle != null) {
                    sourceTFSItem.setTitle(String.valueOf(tfsTitle));
                }
                
                Object tfsState = sourceTFSItemDbObj.get("state");
                if (tfsState != null) {
                    sourceTFSItem.setStatus(String.valueOf(tfsState));
                }
                
                Object url = sourceTFSItemDbObj.get("url");
                if (url != null) {
                    sourceTFSItem.setUrl(String.valueOf(url));
                }
                
                Object apiURL = sourceTFSItemDbObj.get("apiURL");
                if (apiURL != null) {
                    sourceTFSItem.setApiURL(String.valueOf(apiURL));
                }
                
                itemJiraDependency.setSourceTFSItem(sourceTFSItem);
            }
        
            // Handle Jira embedded object using manual mapping
            Object targetJiraIssueObj = dbObject.get("targetJiraIssue");
            if (targetJiraIssueObj instanceof DBObject) {
                DBObject targetJiraIssueDbObj = (DBObject) targetJiraIssueObj;
                JiraIssue targetJiraIssue = new JiraIssue();
                
                Object jiraId = targetJiraIssueDbObj.get("jiraId");
                if (jiraId != null) {
                    targetJiraIssue.setJiraId(String.valueOf(jiraId));
                }
                
                Object key = targetJiraIssueDbObj.get("key");
                if (key != null) {
                    targetJiraIssue.setKey(String.valueOf(key));
                }
                
                Object self = targetJiraIssueDbObj.get("self");
                if (self != null) {
                    targetJiraIssue.setSelf(String.valueOf(self));
                }
                
                Object fields = targetJiraIssueDbObj.get("fields");
                if (fields != null) {
                    // fields, issuetype, status and statusCategory are cast directly, so each must
                    // be an embedded document when present. Null values are skipped.
                    BasicDBObject fieldsObj = (BasicDBObject) fields;
                    JiraIssueFields jiraIssueFields = new JiraIssueFields();
                    jiraIssueFields.setSummary(fieldsObj.getString("summary"));
                    
                    BasicDBObject issueTypeObj = (BasicDBObject) fieldsObj.get("issuetype");
                    if (issueTypeObj != null) {
                        JiraIssueType jiraIssueType = new JiraIssueType();
                        jiraIssueType.setSelf(issueTypeObj.getString("self"));
                        jiraIssueType.setIconUrl(issueTypeObj.getString("iconUrl"));
                        jiraIssueType.setName(issueTypeObj.getString("name"));
                        jiraIssueType.setDescription(issueTypeObj.getString("description"));
                        jiraIssueFields.setIssuetype(jiraIssueType);
                    }
                    
                    BasicDBObject statusObj = (BasicDBObject) fieldsObj.get("status");
                    if (statusObj != null) {
                        JiraStatus jiraStatus = new JiraStatus();
                        jiraStatus.setName(statusObj.getString("name"));
                        
                        BasicDBObject statusCategoryObj = (BasicDBObject) statusObj.get("statusCategory");
                        if (statusCategoryObj != null) {
                            JiraStatusCategory statusCategory = new JiraStatusCategory();
                            statusCategory.setKey(statusCategoryObj.getString("key"));
                            jiraStatus.setStatusCategory(statusCategory);
                        }
                        jiraIssueFields.setStatus(jiraStatus);
                    }
                    
                    targetJiraIssue.setFields(jiraIssueFields);
                }

                itemJiraDependency.setTargetJiraIssue(targetJiraIssue);
            }
            
            // Handle wfStatus embedded object
            Object wfStatusObj = dbObject.get("wfStatus");
            if (wfStatusObj instanceof DBObject) {
                DBObject wfStatusDbObj = (DBObject) wfStatusObj;
                Status wfStatus = new Status();
                
                Object wfStatusId = wfStatusDbObj.get("_id");
                if (wfStatusId != null) {
                    wfStatus.setId(String.valueOf(wfStatusId));
                }
                
                Object wfStatusTitle = wfStatusDbObj.get("title");
                if (wfStatusTitle != null) {
                    wfStatus.setTitle(String.valueOf(wfStatusTitle));
                }
                
                Object wfStatusCategory = wfStatusDbObj.get("category");
                if (wfStatusCategory != null) {
                    wfStatus.setCategory(String.valueOf(wfStatusCategory));
                }
                
                itemJiraDependency.setWfStatus(wfStatus);
            }
            
            // Handle responsible user embedded object
            Object responsibleObj = dbObject.get("responsible");
            if (responsibleObj instanceof DBObject) {
                DBObject responsibleDbObj = (DBObject) responsibleObj;
                User responsible = new User();
                
                Object responsibleId = responsibleDbObj.get("_id");
                if (responsibleId != null) {
                    responsible.setId(String.valueOf(responsibleId));
                }
                
                Object userName = responsibleDbObj.get("userName");
                if (userName != null) {
                    responsible.setUserName(String.valueOf(userName));
                }
                
                Object fullName = responsibleDbObj.get("fullName");
                if (fullName != null) {
                    responsible.setFullName(String.valueOf(fullName));
                }
                
                Object picturePath = responsibleDbObj.get("picturePath");
                if (picturePath != null) {
                    responsible.setPicturePath(String.valueOf(picturePath));
                }
                
                itemJiraDependency.setResponsible(responsible);
            }
            
            // Handle reporter user embedded object
            Object reporterObj = dbObject.get("reporter");
            if (reporterObj instanceof DBObject) {
                DBObject reporterDbObj = (DBObject) reporterObj;
                User reporter = new User();
                
                Object reporterId = reporterDbObj.get("_id");
                if (reporterId != null) {
                    reporter.setId(String.valueOf(reporterId));
                }
                
                Object reporterUserName = reporterDbObj.get("userName");
                if (reporterUserName != null) {
                    reporter.setUserName(String.valueOf(reporterUserName));
                }
                
                Object reporterFullName = reporterDbObj.get("fullName");
                if (reporterFullName != null) {
                    reporter.setFullName(String.valueOf(reporterFullName));
                }
                
                Object reporterPicturePath = reporterDbObj.get("picturePath");
                if (reporterPicturePath != null) {
                    reporter.setPicturePath(String.valueOf(reporterPicturePath));
                }
                
                itemJiraDependency.setReporter(reporter);
            }
            
            // Handle conversations embedded list
            Object conversationsObj = dbObject.get("conversations");
            // conversations has no unwind, so it stays a list. Entries that are not documents are
            // skipped, not turned into empty Conversation objects.
            if (conversationsObj instanceof List) {
                List<?> conversationsList = (List<?>) conversationsObj;
                List<Conversation> conversations = new ArrayList<>();
                for (Object convObj : conversationsList) {
                    if (convObj instanceof DBObject) {
                        DBObject convDbObj = (DBObject) convObj;
                        Conversation conversation = new Conversation();
                        
                        Object convId = convDbObj.get("_id");
                        if (convId != null) {
                            conversation.setId(String.valueOf(convId));
                        }
                        
                        Object text = convDbObj.get("text");
                        if (text != null) {
                            conversation.setText(String.valueOf(text));
                        }
                        
                        Object createdOn = convDbObj.get("createdOn");
                        if (createdOn instanceof Date) {
                            conversation.setCreatedOn((Date) createdOn);
                        }
                        
                        // Handle conversation user
                        Object userObj = convDbObj.get("user");
                        if (userObj instanceof DBObject) {
                            DBObject userDbObj = (DBObject) userObj;
                            User user = new User();
                            
                            // A conversation's user is read in its reference form ($id) first,
                            // then as an embedded document (_id). Only the id is set; userName,
                            // fullName and picturePath stay unset on this object.
                            Object userId = userDbObj.get("$id");
                            if (userId == null) {
                                userId = userDbObj.get("_id");
                            }
                            if (userId != null) {
                                String userIdStr = String.valueOf(userId);
                                user.setId(userIdStr);
                                // The caller's userIds set is filled in here as a side effect, so
                                // it must be mutable. Conversation users are not joined in this
                                // pipeline; only their ids are collected, so the caller can load
                                // names in one batch through fetchUsersByIds.
                                userIds.add(userIdStr);
                            }
                            
                            conversation.setUser(user);
                        }
                        conversations.add(conversation);
                    }
                }
                itemJiraDependency.setConversations(conversations);
            }
            
            // Entries are keyed by the string form of _id, so ObjectId 5f1a... becomes the key
            // "5f1a...". Ids come from an _id match, so each document yields exactly one entry.
            itemJiraDependencyMap.put(itemJiraDependency.getId(), itemJiraDependency);
        }
        cursor.close();
        return itemJiraDependencyMap;
    }
    
    /**
     * This loads users by id for one tenant and returns them keyed by id. An empty set returns an
     * empty map without querying.
     */
    private Map<String, User> fetchUsersByIds(Set<String> userIds, String tenant) throws Exception {
        if (userIds.isEmpty()) {
            return new HashMap<>();
        }
        
        LOGGER.debug("Fetching {} users by IDs", userIds.size());
        
        // Convert string IDs to ObjectIds for MongoDB query
        List<ObjectId> objectIds = userIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());
        
        // Create criteria for users
        Criteria userCriteria = Criteria.where("_id").in(objectIds)
                .and("tenant").is(tenant);
        
        // Execute query
        Query userQuery = Query.query(userCriteria);
        // Only these four fields are loaded, so any other User property on the results stays at
        // its default.
        userQuery.fields().include("_id").include("userName").include("fullName").include("picturePath");
        List<User> users = mongoTemplate.find(userQuery, User.class);
        
        // Convert to Map<String, User> with ID as key
        Map<String, User> userMap = new HashMap<>();
        for (User user : users) {
            userMap.put(user.getId(), user);
        }
        
        LOGGER.debug("Fetched {} users", userMap.size());
        return userMap;
    }
    
    /**
     * Conversations are loaded with their user joined in. A null or empty id set returns an empty
     * map. There is no tenant filter here, so the ids alone decide what is returned.
     */
    private Map<String, Conversation> fetchConversationsByIds(Set<String> conversationIds) throws Exception {
        LOGGER.debug("Fetching {} conversations by IDs", conversationIds != null ? conversationIds.size() : 0);
        if (!PropertyValidator.isValid(conversationIds)) {
            return new HashMap<>();
        }
        
        // Convert to ObjectIds
        List<ObjectId> objectIds = conversationIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());
        
        // If every id was malformed, this skips the aggregation entirely.
        if (objectIds.isEmpty()) {
            return new HashMap<>();
        }
        
        List<DBObject> pipe = new ArrayList<>();
        BasicDBObject where = new BasicDBObject();
        where.append("_id", new BasicDBObject("$in", objectIds));
        
        pipe.add(new BasicDBObject("$match", where));
        
        // Use $lookup for user
        pipe.add(new BasicDBObject("$lookup", 
            BasicDBObject.parse("{'from':'user','localField':'user.$id','foreignField':'_id','as':'user'}")));
        // preserveNullAndEmptyArrays keeps conversations whose user reference has no match. The
        // unwind turns user into one document, as the mapping below expects.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$user','preserveNullAndEmptyArrays':true}}"));
        
        Map<String, Conversation> conversationMap = executeConversationAggregation(pipe);
        LOGGER.debug("Fetched {} conversations with user details", conversationMap.size());
        return conversationMap;
    }

    /**
     * This maps each aggregated conversation, including its joined user, into a Conversation keyed
     * by its id. Properties stay unset when the field is missing or has an unexpected type.
     */
    private Map<String, Conversation> executeConversationAggregation(List<DBObject> pipe) {
        DBCollection collection = mongoTemplate.getCollection("conversation");
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        // try-with-resources closes the cursor even when mapping throws partway through.
        try (Cursor cursor = collection.aggregate(pipe, ao)) {
            Map<String, Conversation> conversationMap = new HashMap<>();
            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                Conversation conversation = new Conversation();
                
                // Regular fields
                Object idObj = dbObject.get("_id");
                if (idObj != null) {
                    conversation.setId(String.valueOf(idObj));
                }
                
                Object text = dbObject.get("text");
                if (text != null) {
                    conversation.setText(String.valueOf(text));
                }
                
                Object createdOn = dbObject.get("createdOn");
                if (createdOn instanceof Date) {
                    conversation.setCreatedOn((Date) createdOn);
                }
                
                // Handle user embedded object
                Object userObj = dbObject.get("user");
                if (userObj instanceof DBObject) {
                    DBObject userDbObj = (DBObject) userObj;
                    User user = new User();
                    
                    // After the lookup, user is the full user document, so its id is under _id
                    // rather than $id.
                    Object userId = userDbObj.get("_id");
                    if (userId != null) {
                        user.setId(String.valueOf(userId));
                    }
                    
                    Object userName = userDbObj.get("userName");
                    if (userName != null) {
                        user.setUserName(String.valueOf(userName));
                    }
                    
                    Object fullName = userDbObj.get("fullName");
                    if (fullName != null) {
                        user.setFullName(String.valueOf(fullName));
                    }
                    
                    Object picturePath = userDbObj.get("picturePath");
                    if (picturePath != null) {
                        user.setPicturePath(String.valueOf(picturePath));
                    }
                    
                    conversation.setUser(user);
                }
                
                conversationMap.put(conversation.getId(), conversation);
            }
            cursor.close();
            return conversationMap;
        }
    }
}
