package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
     * Board-level fields are copied from the first board only, so boardGroup must hold at least
     * one entry or get(0) throws. Dependencies from every board are merged by key, and for a
     * repeated key the entry seen first stays unless shouldReplaceDependency prefers the later
     * one.
     */
    private Map<String, Object> mergeBoardDependencies(List<Map<String, Object>> boardGroup) {
        Map<String, Object> mergedBoardData = new HashMap<>();
        Map<String, Map<String, Object>> mergedDependencies = new HashMap<>();

        Map<String, Object> firstBoard = boardGroup.get(0);
        mergedBoardData.put("boardTitle", firstBoard.get("boardTitle"));
        mergedBoardData.put("boardSessionId", firstBoard.get("boardSessionId"));
        mergedBoardData.put("key", firstBoard.get("key"));
        mergedBoardData.put("sourceSummary", firstBoard.get("sourceSummary"));
        mergedBoardData.put("targetDate", firstBoard.get("targetDate"));
        mergedBoardData.put("sourceIcon", firstBoard.get("sourceIcon"));
        mergedBoardData.put("sourceTfsUrl", firstBoard.get("sourceTfsUrl"));
        mergedBoardData.put("sourceStatus", firstBoard.get("sourceStatus"));
        mergedBoardData.put("sourceStatusCategory", firstBoard.get("sourceStatusCategory"));

        for (Map<String, Object> boardData : boardGroup) {
            // A board without a dependencies map, or with one PropertyValidator rejects, adds
            // nothing but still takes part in the merge.
            Map<String, Object> dependencies = (Map<String, Object>) boardData.get("dependencies");
            if (PropertyValidator.isValid(dependencies)) {
                for (Map.Entry<String, Object> dependencyEntry : dependencies.entrySet()) {
                    String dependencyKey = dependencyEntry.getKey();
                    Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();

                    if (!mergedDependencies.containsKey(dependencyKey)) {
                        mergedDependencies.put(dependencyKey, dependencyMap);
                    } else {
                        Map<String, Object> existingDependency = mergedDependencies.get(dependencyKey);
                        boolean shouldReplace = shouldReplaceDependency(existingDependency, dependencyMap);

                        if (shouldReplace) {
                            mergedDependencies.put(dependencyKey, dependencyMap);
                            LOGGER.debug("Replaced dependency {} with higher priority version", dependencyKey);
                        }
                    }
                }
            }
        }

        mergedBoardData.put("dependencies", mergedDependencies);
        return mergedBoardData;
    }

    // Archived dependencies win over non-archived ones; otherwise non-solution-only ones win.
    private boolean shouldReplaceDependency(Map<String, Object> existingDependency, Map<String, Object> newDependency) {
        boolean existingIsArchive = Boolean.TRUE.equals(existingDependency.get("isArchive"));
        boolean existingIsSolutionOnly = Boolean.TRUE.equals(existingDependency.get("isSolutionOnly"));
        boolean newIsArchive = Boolean.TRUE.equals(newDependency.get("isArchive"));
        boolean newIsSolutionOnly = Boolean.TRUE.equals(newDependency.get("isSolutionOnly"));

        if (newIsArchive && !existingIsArchive) {
            return true;
        }
        if (!newIsArchive && existingIsArchive) {
            return false;
        }

        if (!newIsSolutionOnly && existingIsSolutionOnly) {
            return true;
        }
        if (newIsSolutionOnly && !existingIsSolutionOnly) {
            return false;
        }

        // On a tie (both flags equal) the existing entry is kept, so with equal priority the
        // earliest board in boardGroup wins. Missing or non-Boolean flag values count as false.
        return false;
    }

    /**
     * Fills one across-board dependency from the source board (piBoardMap) and the target item,
     * then moves it into acrossBoardDependencies. The caller's iterator must currently point at
     * itemEntry, because this method removes that entry at the end.
     */
    private void enrichAcrossBoardDependency(Session session, Map<String, Object> dependencyMap, Item item,
            Map<String, Date> itemWithDatesMap, List<Item> items, Map<String, Container> containerMap,
            Map<String, Object> piBoardMap, Map<String, Object> acrossBoardDependencies,
            Iterator<Map.Entry<String, Object>> iterator, String itemId, Map.Entry<String, Object> itemEntry,
            Map<String, Container> epicLinkedContainersMap,
            Map<String, Session> sessionMap, String tenant,
            Map<String, TeamContainer> teamContainerMap) throws Exception {

        LOGGER.debug("Found across board dependency with Id: {}", dependencyMap.get("dependencyId"));

        // The source side always comes from piBoardMap; the target side comes from item, the
        // session and team container data.
        dependencyMap.put("sourceKey", piBoardMap.get("key"));

        enrichDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap,
                tenant, teamContainerMap);
        dependencyMap.put("sourceBoardTitle", piBoardMap.get("boardTitle"));


        // A session passed in takes precedence; only without one is the target session looked up
        // by targetSessionId within the same tenant.
        if (PropertyValidator.isValid(session)) {
            dependencyMap.put("targetBoardTitle", session.getTitle());
            dependencyMap.put("boardSessionId", session.getId());
        } else if (PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
            String targetSessionId = dependencyMap.get("targetSessionId").toString();
            Criteria targetSessionCriteria = Criteria.where("_id").is(targetSessionId).and("tenant").is(tenant);
            Query targetSessionQuery = Query.query(targetSessionCriteria);
            // Only these four fields are loaded, so the Session cached in sessionMap has every
            // other field unset.
            targetSessionQuery.fields().include("_id").include("title").include("activeSessionBoard")
                    .include("rowStatus");

            Session targetSession = mongoTemplate.findOne(targetSessionQuery, Session.class);

            if (PropertyValidator.isValid(targetSession)) {
                dependencyMap.put("targetBoardTitle", targetSession.getTitle());
                // The fetched session is stored in the caller's sessionMap, keyed by the raw
                // targetSessionId string.
                sessionMap.put(targetSessionId, targetSession);
                dependencyMap.put("boardSessionId", targetSession.getId());
            }
        }

        // This is the default target key; it is replaced below when the item has a valid Jira key.
        dependencyMap.put("targetKey", item.getTfsId());
        dependencyMap.put("sourceStatus", piBoardMap.get("sourceStatus"));
        dependencyMap.put("sourceStatusCategory", piBoardMap.get("sourceStatusCategory"));



        Map<String, String> statusInfo = getSafeStatusInfo(item);
        dependencyMap.put("targetStatus", statusInfo.get("title"));
        dependencyMap.put("targetStatusCategory", statusInfo.get("category"));

        dependencyMap.put("sourceTargetDate", piBoardMap.get("targetDate"));
        dependencyMap.put("targetTargetDate", item.getEndDate());

        dependencyMap.put("sourceSummary", piBoardMap.get("sourceSummary"));
        dependencyMap.put("targetSummary", item.getTitle());

        dependencyMap.put("sourceIcon", piBoardMap.get("sourceIcon"));
        dependencyMap.put("sourceTfsUrl", piBoardMap.get("sourceTfsUrl"));
        dependencyMap.put("targetTfsUrl", item.getTfsURL());

        Map<String, Object> teamContainerInfo = getSafeTeamContainerInfo(item, teamContainerMap);
        // teamColor is copied only together with teamLabel; a color without a label is ignored.
        if (teamContainerInfo != null) {
            if (teamContainerInfo.containsKey("teamLabel")) {
                dependencyMap.put("targetTeam", teamContainerInfo.get("teamLabel"));
                dependencyMap.put("targetTeamColor", teamContainerInfo.get("teamColor"));
            }
            if (teamContainerInfo.containsKey("containerLabel")) {
                dependencyMap.put("targetIteration", teamContainerInfo.get("containerLabel"));
            }
        }

        // The Jira key and URL override the TFS values set above. Without a direct Jira URL, one
        // is built from the issue type's self link.
        if (PropertyValidator.isValid(item.getJiraKey())) {
            dependencyMap.put("targetKey", item.getJiraKey());
            if (PropertyValidator.isValid(item.getJiraURL())) {
                dependencyMap.put("targetTfsUrl", item.getJiraURL());
            } else {
                if (PropertyValidator.isValid(item.getJiraFieldByKey())
                        && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
                    Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
                    if (PropertyValidator.isValid(issueType.get("self"))) {
                        String issueTypeUrl = (String) issueType.get("self");
                        // Everything from "/rest" onward is cut and "/browse/" plus the key is
                        // appended. For example, base + "/rest/api/2/issuetype/7" with key ABC-12
                        // becomes base + "/browse/ABC-12". Without "/rest", the whole self link is
                        // used as the base.
                        int index = issueTypeUrl.indexOf("/rest");
                        String jiraURL = (index >= 0) ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                        jiraURL += "/browse/" + item.getJiraKey();
                        dependencyMap.put("targetTfsUrl", jiraURL);
                    }
                }
            }
        }

        populateInAcrossBoardDependencyMap(dependencyMap, acrossBoardDependencies, item, itemEntry);
        // Must stay the last step. It removes itemEntry from the map the caller is iterating, and
        // it only works once per call to next() on that iterator.
        iterator.remove();
    }

    /**
     * Returns the same reference when the input is null or empty. Otherwise it returns a new
     * LinkedHashMap, and the input map is left unchanged.
     */
    private Map<String, Object> sortBoardWithDependenciesByCreationDate(
            Map<String, Object> boardWithDependenciesMap) {

        LOGGER.debug("Sorting board with dependencies by creation date for {} boards",
                (boardWithDependenciesMap != null ? boardWithDependenciesMap.size() : 0));
        long startTime = System.currentTimeMillis();

        if (boardWithDependenciesMap == null || boardWithDependenciesMap.isEmpty()) {
            LOGGER.debug("No boards to sort");
            return boardWithDependenciesMap;
        }

        List<Map.Entry<String, Object>> entries = new ArrayList<>(boardWithDependenciesMap.entrySet());

        // Newest first. Boards with no usable date go last. List.sort is stable, so undated boards
        // and boards with equal dates keep their original relative order.
        entries.sort((entry1, entry2) -> {
            Map<String, Object> boardData1 = (Map<String, Object>) entry1.getValue();
            Map<String, Object> boardData2 = (Map<String, Object>) entry2.getValue();

            Date creationDate1 = getCreationDateFromBoardData(boardData1);
            Date creationDate2 = getCreationDateFromBoardData(boardData2);

            if (creationDate1 == null && creationDate2 == null) {
                return 0;
            }
            if (creationDate1 == null) {
                return 1;
            }
            if (creationDate2 == null) {
                return -1;
            }

            return creationDate2.compareTo(creationDate1);
        });

        Map<String, Object> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Sorted {} boards by creation date in descending order in {} ms", sortedMap.size(),
                (endTime - startTime));
        return sortedMap;
    }

    private Date getCreationDateFromBoardData(Map<String, Object> boardData) {
        if (boardData == null) {
            return null;
        }

        // boardCreationDate is preferred over boardCreatedOn. A value of any type other than Date
        // is treated as absent.
        Object boardCreationDateObj = boardData.get("boardCreationDate");
        if (boardCreationDateObj instanceof Date) {
            return (Date) boardCreationDateObj;
        }

        Object boardCreatedOnObj = boardData.get("boardCreatedOn");
        if (boardCreatedOnObj instanceof Date) {
            return (Date) boardCreatedOnObj;
        }

        return null;
    }

    /**
     * Loads item links by id with status, responsible, reporter and conversations resolved. As a
     * side effect, user ids of conversation authors are added to userIds, so that set must be
     * mutable.
     */
    private Map<String, ItemLink> fetchItemLinksWithNestedObjects(Set<String> itemLinkIds, String tenant,
            Set<String> userIds) throws Exception {
        // Returning early avoids running an aggregation with an empty $in.
        if (itemLinkIds.isEmpty()) {
            return new HashMap<>();
        }

        LOGGER.debug("Fetching {} ItemLinks with nested objects", itemLinkIds.size());

        // Ids that are not valid ObjectId strings are dropped without notice. If none remain, $in
        // is empty and the result map is empty.
        List<ObjectId> objectIds = itemLinkIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());

        List<DBObject> pipe = new ArrayList<>();

        BasicDBObject where = new BasicDBObject();
        where.append("_id", new BasicDBObject("$in", objectIds));
        // Without a valid tenant, links are matched by id alone, across all tenants.
        if (PropertyValidator.isValid(tenant)) {
            where.append("tenant", tenant);
        }
        pipe.add(new BasicDBObject("$match", where));

        // The references are followed through the DBRef "$id" field. $lookup always yields an
        // array, so each single reference is unwound afterwards.
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'status','localField':'wfStatus.$id','foreignField':'_id','as':'wfStatus'}")));
        // preserveNullAndEmptyArrays keeps links whose status or user is missing or no longer
        // exists. Without it, those links would be dropped from the result.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$wfStatus','preserveNullAndEmptyArrays':true}}"));

        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'user','localField':'responsible.$id','foreignField':'_id','as':'responsible'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$responsible','preserveNullAndEmptyArrays':true}}"));

        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'user','localField':'reporter.$id','foreignField':'_id','as':'reporter'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$reporter','preserveNullAndEmptyArrays':true}}"));

        // Conversations are not unwound, so the field stays an array with one document per
        // resolved reference.
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'conversation','localField':'conversations.$id','foreignField':'_id','as':'conversations'}")));

        Map<String, ItemLink> itemLinkMap = executeItemLinkAggregation(pipe, userIds);

        LOGGER.debug("Fetched {} ItemLinks with nested objects", itemLinkMap.size());
        return itemLinkMap;
    }

    @SuppressWarnings("deprecation")
    private Map<String, ItemLink> executeItemLinkAggregation(List<DBObject> pipe, Set<String> userIds) {
        DBCollection collection = mongoTemplate.getCollection("itemLink");
        // allowDiskUse lets the lookup stages spill to disk instead of failing when they exceed
        // the server's in-memory stage limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        Cursor cursor = collection.aggregate(pipe, ao);

        Map<String, ItemLink> itemLinkMap = new HashMap<>();

        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            ItemLink itemLink = new ItemLink();

            Object idObj = dbObject.get("_id");
            if (idObj != null) {
                // String.valueOf on an ObjectId gives its hex form, which matches the ids passed
                // in and serves as the map key.
                itemLink.setId(String.valueOf(idObj));
            }

            Object type = dbObject.get("type");
            if (type != null) {
                itemLink.setType(String.valueOf(type));
            }

            Object description = dbObject.get("description");
            if (description != null) {
                itemLink.setDescription(String.valueOf(description));
            }

            Object richDescription = dbObject.get("richDescription");
            if (richDescription != null) {
                itemLink.setRichDescription(String.valueOf(richDescription));
            }

            Object dueDate = dbObject.get("dueDate");
            // Date fields are set only when the stored value is a Date; values of any other type
            // are left unset.
            if (dueDate instanceof Date) {
                itemLink.setDueDate((Date) dueDate);
            }

            Object raisedOn = dbObject.get("raisedOn");
            if (raisedOn instanceof Date) {
                itemLink.setRaisedOn((Date) raisedOn);
            }

            Object solutionId = dbObject.get("solutionId");
            if (solutionId != null) {
                itemLink.setSolutionId(String.valueOf(solutionId));
            }

            Object sourceTfsId = dbObject.get("sourceTfsId");
            if (sourceTfsId != null) {
                itemLink.setSourceTfsId(String.valueOf(sourceTfsId));
            }

            Object targetTfsId = dbObject.get("targetTfsId");
            if (targetTfsId != null) {
                itemLink.setTargetTfsId(String.valueOf(targetTfsId));
            }

            Object sourceTeamContainerId = dbObject.get("sourceTeamContainerId");
            if (sourceTeamContainerId != null) {
                itemLink.setSourceTeamContainerId(String.valueOf(sourceTeamContainerId));
            }

            Object targetTeamContainerId = dbObject.get("targetTeamContainerId");
            if (targetTeamContainerId != null) {
                itemLink.setTargetTeamContainerId(String.valueOf(targetTeamContainerId));
            }

            Object sourceContainerId = dbObject.get("sourceContainerId");
            if (sourceContainerId != null) {
                itemLink.setSourceContainerId(String.valueOf(sourceContainerId));
            }

            Object targetContainerId = dbObject.get("targetContainerId");
            if (targetContainerId != null) {
                itemLink.setTargetContainerId(String.valueOf(targetContainerId));
            }

            Object sessionBoardId = dbObject.get("sessionBoardId");
            if (sessionBoardId != null) {
                itemLink.setSessionBoardId(String.valueOf(sessionBoardId));
            }

            Object sourceSessionId = dbObject.get("sourceSessionId");
            if (sourceSessionId != null) {
                itemLink.setSourceSessionId(String.valueOf(sourceSessionId));
            }

            Object targetSessionId = dbObject.get("targetSessionId");
            if (targetSessionId != null) {
                itemLink.setTargetSessionId(String.valueOf(targetSessionId));
            }

            Object sourceUserStoryId = dbObject.get("sourceUserStoryId");
            if (sourceUserStoryId != null) {
                itemLink.setSourceUserStoryId(String.valueOf(sourceUserStoryId));
            }

            Object targetUserStoryId = dbObject.get("targetUserStoryId");
            if (targetUserStoryId != null) {
                itemLink.setTargetUserStoryId(String.valueOf(targetUserStoryId));
            }

            Object sourceFeatureId = dbObject.get("sourceFeatureId");
            if (sourceFeatureId != null) {
                itemLink.setSourceFeatureId(String.valueOf(sourceFeatureId));
            }

            Object targetFeatureId = dbObject.get("targetFeatureId");
            if (targetFeatureId != null) {
                itemLink.setTargetFeatureId(String.valueOf(targetFeatureId));
            }

            Object sourceItemId = dbObject.get("sourceItemId");
            if (sourceItemId != null) {
                itemLink.setSourceItemId(String.valueOf(sourceItemId));
            }

            Object targetItemId = dbObject.get("targetItemId");
            if (targetItemId != null) {
                itemLink.setTargetItemId(String.valueOf(targetItemId));
            }

            Object wfStatusObj = dbObject.get("wfStatus");
            // After the unwind, a missing status leaves the field absent, or still a DBRef if the
            // lookup did not run. The instanceof check leaves wfStatus unset in that case.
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
                itemLink.setWfStatus(wfStatus);
            }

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
                Object userType = responsibleDbObj.get("userType");
                if (userType != null) {
                    // The stored userType must match a UserType constant name exactly, or valueOf
                    // throws and the whole aggregation read fails.
                    responsible.setUserType(User.UserType.valueOf(String.valueOf(responsibleDbObj.get("userType"))));
                }
                Object userCompanies = responsibleDbObj.get("userCompanies");
                if (userCompanies != null) {
                    // The list is assigned as returned by the driver, without checking its element
                    // types.
                    responsible.setUserCompanies((List) userCompanies);
                }
                Object picturePath = responsibleDbObj.get("picturePath");
                if (picturePath != null) {
                    responsible.setPicturePath(String.valueOf(picturePath));
                }
                itemLink.setResponsible(responsible);
            }

            Object reporterObj = dbObject.get("reporter");
            // Only id, userName, fullName and picturePath are copied for the reporter. Its
            // userType and userCompanies stay unset.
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
                itemLink.setReporter(reporter);
            }

            Object conversationsObj = dbObject.get("conversations");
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
                        Object userObj = convDbObj.get("user");
                        if (userObj instanceof DBObject) {
                            DBObject userDbObj = (DBObject) userObj;
                            User user = new User();
                            // Conversation users may be stored as DBRefs ($id) or embedded documents (_id)
                            Object userId = userDbObj.get("$id");
                            if (userId == null) {
                                userId = userDbObj.get("_id");
                            }
                            if (userId != null) {
                                String userIdStr = String.valueOf(userId);
                                user.setId(userIdStr);
                                // The caller gets only these ids back, so it can resolve
                                // conversation authors in one separate pass.
                                userIds.add(userIdStr);
                            }
                            conversation.setUser(user);
                        }
                        // A conversation with no user document is still added, with its user left
                        // null.
                        conversations.add(conversation);
                    }
                }
                itemLink.setConversations(conversations);
            }

            // Keys are the link ids. A document without _id would be stored under a null key.
            itemLinkMap.put(itemLink.getId(), itemLink);
        }

        cursor.close();
        return itemLinkMap;
    }

}
