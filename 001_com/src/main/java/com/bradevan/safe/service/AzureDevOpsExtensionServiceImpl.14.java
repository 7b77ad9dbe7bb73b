package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    @Autowired
    private CompanyRepository companyRepository;

    /**
     * Helper class to store Jira-specific item keys
     */
    private static class JiraItemKey {
        private final String dependencyId;
        private final String jiraKey;

        public JiraItemKey(String dependencyId, String jiraKey) {
            this.dependencyId = dependencyId;
            this.jiraKey = jiraKey;
        }

        public String getDependencyId() { return dependencyId; }
        public String getJiraKey() { return jiraKey; }

        /**
         * Equality and hash use both fields, with nulls allowed, so two keys with the same
         * dependency id and Jira key collapse to one entry in a map such as missingItems.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JiraItemKey that = (JiraItemKey) o;
            return Objects.equals(dependencyId, that.dependencyId) &&
                    Objects.equals(jiraKey, that.jiraKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dependencyId, jiraKey);
        }

        @Override
        public String toString() {
            return "JiraItemKey{" +
                    "dependencyId='" + dependencyId + '\'' +
                    ", jiraKey='" + jiraKey + '\'' +
                    '}';
        }
    }

    /**
     * Fetch and validate company by prefix
     */
    private Company fetchAndValidateCompany(String companyPrefix) throws Exception {
        LOGGER.debug("Fetching company for prefix: {}", companyPrefix);
        final Company company = companyRepository.findByUrlPrefix(companyPrefix);
        // A missing or invalid company fails the whole request with a plain Exception naming the
        // prefix.
        if (!PropertyValidator.isValid(company)) {
            String errorMsg = "Company not found for prefix: " + companyPrefix;
            LOGGER.error(errorMsg);
            throw new Exception(errorMsg);
        }

        LOGGER.debug("Found company: {} for prefix: {}", company.getId(), companyPrefix);
        return company;
    }

    /**
     * Extract TFS ID from work item data
     */
    private String extractTfsId(Map<String, Object> workItemData) throws Exception {
        if (PropertyValidator.isValid(workItemData) && workItemData.containsKey("id")) {
            // The id is stringified whatever its type, so an Integer 42 becomes "42". A key
            // present with a null value yields the text "null", not null.
            String jiraKey = String.valueOf(workItemData.get("id"));
            LOGGER.debug("Extracted TFS ID: {}", jiraKey);
            return jiraKey;
        }

        // Null when the map is invalid or has no "id"; callers must check before querying by it.
        return null;
    }

    /**
     * Fetch items for a TFS ID with eager loaded relationships
     */
    private List<Item> fetchJiraItemsForWorkItem(String jiraKey, String tenant, Set<String> teamContainerIds,
                                                    Set<String> sessionBoardIds,String jiraURL) throws Exception {

        LOGGER.debug("Fetching items for TFS ID: {} in tenant: {}", jiraKey, tenant);

        // Build match criteria for the aggregation pipeline
        BasicDBObject where = new BasicDBObject();
        where.append("jiraKey", jiraKey);

        // Each filter is added only when its value is valid; without a tenant or jiraURL the match
        // spans every tenant or every Jira instance.
        if (PropertyValidator.isValid(tenant)) {
            where.append("tenant", tenant);
        }
        if (PropertyValidator.isValid(jiraURL)) {
            // The URL is quoted so its dots and other regex characters match literally, and
            // "(/|$)" lets it match only a whole base URL or one followed by a path. For example,
            // base "host" matches "host" and "host/rest/api" but not "hostx/rest".
            String re = "^" + Pattern.quote(jiraURL) + "(/|$)";
            where.append("jiraFieldByKey.issuetype.self", new BasicDBObject("$regex", re));
        }
        // Build the aggregation pipeline
        List<DBObject> pipe = buildItemAggregationPipeline(where);

        // Execute aggregation and return results
        List<Item> items = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);

        LOGGER.debug("Found {} items for TFS ID: {} with eager loaded relationships", items.size(), jiraKey);
        return items;
    }

    /**
     * Build dependencies map for a Jira item
     */
    private Map<String, Object> buildDependenciesForJiraItem(Item item, SessionBoard sessionBoard,
                                                               Map<String, Date> itemWithDatesMap, Set<String> dependencyItems,
                                                               Set<String> containerIds, Map<JiraItemKey, Object> missingItems,
                                                               String tenant, Map<String, ItemLink> itemLinkMap,
                                                               Map<String, ItemJiraDependency> itemJiraDependencyMap,
                                                               Map<String, TeamContainer> teamContainerMap,
                                                               Map<String, SessionBoard> sessionBoardMap,
                                                               Set<String> teamContainerIds,
                                                               Map<String, Object> boardWithLinkTypesMap,
                                                               Map<String, Object> almDependenciesMap,
                                                               Set<String> sessionBoardIds,
                                                               Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Building dependencies for item: {} on session board: {}",
                item.getJiraKey(), sessionBoard.getId());

        // Timing here feeds only the debug log below.
        long startTime = System.currentTimeMillis();
        // ConcurrentHashMap rejects null keys and values, so neither dependency pass may put a
        // null into this map.
        Map<String, Object> itemDependenciesMap = new ConcurrentHashMap<>();
        // One set is shared by both passes: the Kendis pass runs first and the ALM pass receives
        // the same set afterwards, so reordering the calls changes what the ALM pass sees.
        Set<String> linkedJiraKeys = new HashSet<>();

        // Process Kendis dependencies
        processJiraKendisDependencies(item, itemDependenciesMap, dependencyItems, sessionBoard, linkedJiraKeys,
                containerIds, itemLinkMap, itemJiraDependencyMap, teamContainerMap,
                sessionBoardMap, tenant, teamContainerIds, boardWithLinkTypesMap, conversationMap);
        // Process ALM dependencies
        processJiraAlmDependencies(item, sessionBoard, itemDependenciesMap, dependencyItems, linkedJiraKeys,
                missingItems, tenant, itemJiraDependencyMap, teamContainerMap,
                sessionBoardMap, teamContainerIds, containerIds, boardWithLinkTypesMap, almDependenciesMap, sessionBoardIds, conversationMap);

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built dependencies for item: {} in {} ms, found {} dependencies",
                item.getJiraKey(), endTime - startTime, itemDependenciesMap.size());

        return itemDependenciesMap;
    }

}
