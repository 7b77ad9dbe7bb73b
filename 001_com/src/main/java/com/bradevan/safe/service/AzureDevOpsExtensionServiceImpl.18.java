package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

    /*
     * Links an across-board dependency to its target item, filling in board, status, date,
     * URL and team details, then registers it in the across-board map and drops it from the iteration.
     */
    private void enrichJiraAcrossBoardDependency(Session session, Map<String, Object> dependencyMap, Item item,
            Map<String, Date> itemWithDatesMap, List<Item> items, Map<String, Container> containerMap,
            Map<String, Object> piBoardMap, Map<String, Object> acrossBoardDependencies,
            Iterator<Map.Entry<String, Object>> iterator, String itemId, Map.Entry<String, Object> itemEntry,
            Map<String, Container> epicLinkedContainersMap, Map<String, Session> sessionMap, String tenant, Map<String, TeamContainer> teamContainerMap) throws Exception {
        LOGGER.debug("Found across board dependency with Id: {}", dependencyMap.get("dependencyId"));
        dependencyMap.put("sourceKey", piBoardMap.get("key"));
        // The puts that follow overwrite any of the same keys this call sets.
        enrichJiraDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
        dependencyMap.put("sourceBoardTitle", piBoardMap.get("boardTitle"));
        if (PropertyValidator.isValid(session)) {
            dependencyMap.put("targetBoardTitle", session.getTitle());
            dependencyMap.put("boardSessionId", session.getId());
        } else if (PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
            String targetSessionId = dependencyMap.get("targetSessionId").toString();
            Criteria targetSessionCriteria = Criteria.where("_id").is(targetSessionId).and("tenant")
                    .is(tenant);
            Query targetSessionQuery = Query.query(targetSessionCriteria);
            // The projection fills only these fields on the returned Session, and that partial
            // object is what gets cached in sessionMap.
            targetSessionQuery.fields().include("_id").include("title").include("activeSessionBoard")
                    .include("rowStatus");
            Session targetSession = mongoTemplate.findOne(targetSessionQuery, Session.class);
            if (PropertyValidator.isValid(targetSession)) {
                dependencyMap.put("targetBoardTitle", targetSession.getTitle());
                dependencyMap.put("boardSessionId", targetSession.getId());
                sessionMap.put(targetSessionId, targetSession);
            }
        }
        dependencyMap.put("targetKey", item.getJiraKey());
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
        if (PropertyValidator.isValid(item.getJiraURL())) {
            dependencyMap.put("targetTfsUrl", item.getJiraURL());
        } else if (PropertyValidator.isValid(item.getJiraFieldByKey())
                && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
            Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
            if (PropertyValidator.isValid(issueType.get("self"))) {
                String issueTypeUrl = (String) issueType.get("self");
                // Builds a browse link from the issue type's self URL by cutting it at "/rest".
                // For example, "<base>/rest/api/2/issuetype/7" with key "ABC-1" gives
                // "<base>/browse/ABC-1". If "/rest" is absent, the whole URL is kept as the base.
                int index = issueTypeUrl.indexOf("/rest");
                String jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                jiraURL += "/browse/" + item.getJiraKey();
                dependencyMap.put("targetTfsUrl", jiraURL);
            }
        }
        Map<String, Object> teamContainerInfo = getSafeTeamContainerInfo(item, teamContainerMap);
        // The team info may be null or lack either label. Target team and iteration are set only
        // when their keys are present.
        if (teamContainerInfo != null) {
            if (teamContainerInfo.containsKey("teamLabel")) {
                dependencyMap.put("targetTeam", teamContainerInfo.get("teamLabel"));
                dependencyMap.put("targetTeamColor", teamContainerInfo.get("teamColor"));
            }
            if (teamContainerInfo.containsKey("containerLabel")) {
                dependencyMap.put("targetIteration", teamContainerInfo.get("containerLabel"));
            }
        }
        // This must run before the entry is removed, because the map stores the entry itself under
        // the item's key.
        populateInAcrossBoardDependencyMap(dependencyMap, acrossBoardDependencies, item, itemEntry);
        // Removes the current entry through the caller's iterator, so the caller's loop must
        // already have called next() on it. Removing any other way while iterating would throw
        // ConcurrentModificationException.
        iterator.remove();
    }

    private void populateInAcrossBoardDependencyMap(Map<String, Object> dependencyMap,
            Map<String, Object> acrossBoardDependencies, Item item, Map.Entry<String, Object> itemEntry) {
        if (PropertyValidator.isValid(item.getJiraKey())) {
            // For a given key, the first dependency stored wins. A later one replaces it only when
            // its linkOrigin is "kendis" (any case).
            if (!acrossBoardDependencies.containsKey(item.getJiraKey())) {
                acrossBoardDependencies.put(item.getJiraKey(), itemEntry);
            } else {
                String newOrigin = (String) dependencyMap.get("linkOrigin");
                if (PropertyValidator.isValid(newOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                    acrossBoardDependencies.put(item.getJiraKey(), itemEntry);
                }
            }
        } else if (PropertyValidator.isValid(item.getTfsId())) {
            if (!acrossBoardDependencies.containsKey(item.getTfsId())) {
                acrossBoardDependencies.put(item.getTfsId(), itemEntry);
            } else {
                String newOrigin = (String) dependencyMap.get("linkOrigin");
                if (PropertyValidator.isValid(newOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                    acrossBoardDependencies.put(item.getTfsId(), itemEntry);
                }
            }
            // This runs only when the item has no valid Jira key, so it overwrites the targetKey
            // and targetTfsUrl set earlier with the TFS values.
            dependencyMap.put("targetKey", item.getTfsId());
            dependencyMap.put("targetTfsUrl", item.getTfsURL());
            dependencyMap.put("targetIcon", item.getTfsItemTypeIcon());
        }
    }
}
