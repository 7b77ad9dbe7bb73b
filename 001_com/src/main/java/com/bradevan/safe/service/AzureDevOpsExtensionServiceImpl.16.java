package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    /**
     * Value key for missingItemsMap. Both fields take part in equals and hashCode, so one Jira key
     * reached through different dependencies gives separate entries. A null field compares equal
     * only to another null.
     */
    private static class JiraItemKey {
        private final String dependencyId;
        private final String jiraKey;

        public JiraItemKey(String dependencyId, String jiraKey) {
            this.dependencyId = dependencyId;
            this.jiraKey = jiraKey;
        }

        public String getDependencyId() {
            return dependencyId;
        }

        public String getJiraKey() {
            return jiraKey;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            JiraItemKey that = (JiraItemKey) o;
            return Objects.equals(dependencyId, that.dependencyId) && Objects.equals(jiraKey, that.jiraKey);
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
     * Fills the caller's collections in place rather than returning a result. With no Jira
     * dependencies on the item, nothing is touched.
     */
    private void processJiraAlmDependencies(Item item, SessionBoard sessionBoard, Map<String, Object> itemDependenciesMap, Set<String> dependencyItems, Set<String> linkedJiraKeys, Map<JiraItemKey, Object> missingItemsMap, String tenant, Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, TeamContainer> teamContainerMap, Map<String, SessionBoard> sessionBoardMap, Set<String> teamContainerIds, Set<String> containerIds, Map<String, Object> boardWithLinkTypesMap, Map<String, Object> almDependenciesMap, Set<String> sessionBoardIds, Map<String, Conversation> conversationMap) throws Exception {
        LOGGER.debug("Processing ALM dependencies for item: {}", item.getJiraKey());
        long startTime = System.currentTimeMillis();

        if (!PropertyValidator.isValid(item.getJiraDependencies())) {
            LOGGER.debug("No Jira dependencies found for item: {}", item.getJiraKey());
            return;
        }

        Map<String, Map<String, Object>> missingItemIdsDependencies = new HashMap<>();
        // Label lets the inner scan over existing entries move straight to the next dependency.
        inputItemDependencies:
        for (ItemJiraDependency jiraDependencyRef : item.getJiraDependencies()) {

            // The item's references only supply ids; the full dependency comes from the preloaded
            // map. Ids missing from the map are skipped.
            ItemJiraDependency jiraDependency = itemJiraDependencyMap.get(jiraDependencyRef.getId());
            if (jiraDependency == null) {
                LOGGER.warn("ItemJiraDependency not found in map for ID: {}", jiraDependencyRef.getId());
                continue;
            }
            if (PropertyValidator.isValid(jiraDependency) &&
                    PropertyValidator.isValid(jiraDependency.getTargetJiraIssue())) {

                // Skip links already represented by an existing dependency on the same Jira key
                if (linkedJiraKeys.contains(jiraDependency.getTargetJiraIssue().getKey())) {
                    // Both targetKey and sourceKey are matched. The skip needs the existing
                    // entry's type to be Predecessor or Successor, and assumes getLinkType() is
                    // non-null.
                    for (Object dependency : itemDependenciesMap.values()) {
                        Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                        if ((jiraDependency.getTargetJiraIssue().getKey().equals(dependencyMap.get("targetKey"))
                                || jiraDependency.getTargetJiraIssue().getKey().equals(dependencyMap.get("sourceKey")))
                                && PropertyValidator.isValid(dependencyMap.get("type"))
                                && (dependencyMap.get("type").toString().equalsIgnoreCase("Predecessor") || dependencyMap.get("type").toString().equalsIgnoreCase("Successor"))
                                && ("Relates to".equalsIgnoreCase(jiraDependency.getLinkType().getInward())
                                || ("Relates to".equalsIgnoreCase(jiraDependency.getLinkType().getOutward()) && dependencyMap.get("type").toString().equalsIgnoreCase("Relates to")))) {
                            LOGGER.debug("Skipping ALM dependency as it already exists in itemDependenciesMap for item: {} and dependency : {}", item.getId(), jiraDependency.getId());
                            continue inputItemDependencies;
                        }
                    }
                }
                // buildJiraAlmDependencyMap may swap source and target item ids on jiraDependency
                // and clear its target issue. Every check below reads the swapped state. The
                // object is the one held in itemJiraDependencyMap, so later lookups of the same id
                // see the swap too.
                Map<String, Object> dependencyMap = buildJiraAlmDependencyMap(jiraDependency, item, sessionBoard, linkedJiraKeys, teamContainerIds, containerIds, boardWithLinkTypesMap);
                addCommentsToDependency(dependencyMap, jiraDependency.getConversations(), conversationMap);

                if (PropertyValidator.isValid(jiraDependency.getTargetItemId())) {

                    if (itemDependenciesMap.containsKey(jiraDependency.getTargetItemId())) {
                        boolean shouldAdd = false;
                        // Add alongside the existing entry only when the dependency belongs to the
                        // current board. The existing entry must then be on another board or have
                        // no board.
                        if (PropertyValidator.isValid(jiraDependency.getSessionBoardId())
                                && sessionBoard.getId().equalsIgnoreCase(jiraDependency.getSessionBoardId())) {

                            Map<String, Object> existingDependencyMap = (Map<String, Object>) itemDependenciesMap.get(jiraDependency.getTargetItemId());
                            if (existingDependencyMap.containsKey("sessionBoardId") && PropertyValidator.isValid(existingDependencyMap.get("sessionBoardId"))) {
                                if (!sessionBoard.getId().equalsIgnoreCase(existingDependencyMap.get("sessionBoardId").toString())) {
                                    shouldAdd = true;
                                }
                            } else {
                                shouldAdd = true;
                            }
                        }
                        if (!shouldAdd) {
                            Map<String, Object> fetchedDependencyMap = (Map<String, Object>) itemDependenciesMap.get(jiraDependency.getTargetItemId());
                            if (PropertyValidator.isValid(fetchedDependencyMap)) {
                                String fetchedType = String.valueOf(fetchedDependencyMap.get("type"));
                                String depType = String.valueOf(dependencyMap.get("type"));

                                boolean isFetchedRelated = "Relates to".equalsIgnoreCase(fetchedType);
                                boolean isFetchedDep = !isFetchedRelated;
                                boolean isDepRelated = "Relates to".equalsIgnoreCase(depType);
                                boolean isDepDep = !isDepRelated;

                                // A second entry is kept only when exactly one of the two is
                                // "Relates to". A missing type reads as "null", so it counts as
                                // not "Relates to". When both are the same kind, the new map goes
                                // only to almDependenciesMap and the existing entry stays.
                                if ((isFetchedRelated && isDepDep) || (isDepRelated && isFetchedDep)) {
                                    shouldAdd = true;
                                } else {
                                    almDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                                }
                            }
                        }
                        if (shouldAdd) {
                            if (PropertyValidator.isValid(jiraDependency.getTargetItemId())) {
                                dependencyItems.add(jiraDependency.getTargetItemId());
                            }
                            if (PropertyValidator.isValid(jiraDependency.getTargetJiraIssue())) {
                                // Keyed by Jira key so the existing entry under the item id is not
                                // overwritten.
                                itemDependenciesMap.put(jiraDependency.getTargetJiraIssue().getKey(), dependencyMap);
                            } else if (!itemDependenciesMap.containsKey(jiraDependency.getTargetItemId())) {
                                itemDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                                almDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                            }
                        }
                    } else {
                        itemDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                    }
                    dependencyItems.add(jiraDependency.getSourceItemId());
                    dependencyItems.add(jiraDependency.getTargetItemId());
                } else if (PropertyValidator.isValid(jiraDependency.getTargetJiraIssue())) {
                    LOGGER.debug("Missing item Id against jiraKey: {}", jiraDependency.getTargetJiraIssue().getKey());
                    // The target item id is unknown, so the entry is keyed by Jira key for now. It
                    // is resolved to an item id after the loop with one batched query.
                    missingItemIdsDependencies.put(jiraDependency.getTargetJiraIssue().getKey(), dependencyMap);

                    // dependencyId comes from jiraDependency.getId(); a null id throws here.
                    String dependencyId = dependencyMap.get("dependencyId").toString();
                    JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraDependency.getTargetJiraIssue().getKey());

                    missingItemsMap.put(jiraItemKey, dependencyMap);
                    itemDependenciesMap.put(jiraDependency.getTargetJiraIssue().getKey(), dependencyMap);
                }
            }
        }

        // One query covers all unresolved Jira keys, limited to this tenant.
        if (!missingItemIdsDependencies.isEmpty()) {
            Set<String> missingTfsKeys = missingItemIdsDependencies.keySet();
            BasicDBObject where = new BasicDBObject();
            where.append("jiraKey", new BasicDBObject("$in", missingTfsKeys));
            where.append("tenant", tenant);

            List<DBObject> pipe = buildItemAggregationPipeline(where);

            List<Item> allDependentItems = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);

            if (PropertyValidator.isValid(allDependentItems)) {

                // Only items placed on at least one session board count as resolved.
                List<Item> missingItems = allDependentItems.stream().filter(i -> PropertyValidator.isValid(i.getSessionBoards()) && !i.getSessionBoards().isEmpty()).collect(Collectors.toList());

                LOGGER.debug("Found : {} items whose item ids were missing but dependency was present", missingItems.size());
                Set<String> foundTfsKeys = new HashSet<>();
                for (Item missingItem : missingItems) {
                    // Several items can share a Jira key; each is added with the same map.
                    Map<String, Object> missingItemMap = missingItemIdsDependencies.get(missingItem.getJiraKey());

                    if (PropertyValidator.isValid(missingItemMap)) {
                        // The entry put earlier under the Jira key is not removed, so a resolved
                        // dependency appears under both keys.
                        itemDependenciesMap.put(missingItem.getId(), missingItemMap);
                        dependencyItems.add(missingItem.getId());
                    }
                    foundTfsKeys.add(missingItem.getJiraKey());
                }

                // Unresolved keys keep their Jira-key entry. When the query returns nothing, this
                // loop is skipped, but those entries were already added in the main loop.
                for (String missingTfsKey : missingTfsKeys) {
                    if (!foundTfsKeys.contains(missingTfsKey)) {
                        itemDependenciesMap.put(missingTfsKey, missingItemIdsDependencies.get(missingTfsKey));
                    }
                }
            }

        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Processed ALM dependencies for item: {} in {} ms", item.getJiraKey(), (endTime - startTime));
    }

    /**
     * Builds the map for one Jira link as seen from item. When the link targets item itself,
     * jiraDependency is changed as a side effect.
     */
    private Map<String, Object> buildJiraAlmDependencyMap(ItemJiraDependency jiraDependency, Item item, SessionBoard sessionBoard,
                                                          Set<String> linkedTfsKeys, Set<String> teamContainerIds, Set<String> containerIds, Map<String, Object> boardWithLinkTypesMap) throws Exception {

        long startTime = System.currentTimeMillis();
        Map<String, Object> dependencyMap = new HashMap<>();

        JiraIssue targetJiraItem = jiraDependency.getTargetJiraIssue();

        // The link points back at this item: swap source and target
        if (item.getJiraKey().equalsIgnoreCase(targetJiraItem.getKey())) {
            // Also read below to flip the direction.
            dependencyMap.put("reverseAlm", true);
            String sourceItemId = jiraDependency.getSourceItemId();
            String targetItemId = jiraDependency.getTargetItemId();
            targetJiraItem = null;
            jiraDependency.setTargetItemId(sourceItemId);
            jiraDependency.setSourceItemId(targetItemId);
            jiraDependency.setTargetJiraIssue(null);
        }

        if (PropertyValidator.isValid(jiraDependency.getResponsible())) {
            User responsible = jiraDependency.getResponsible();
            LOGGER.debug("Found responsible user: {} against jiraDependency :{} ", responsible.getUserName(), jiraDependency.getId());
            dependencyMap.put("responsibleUserId", responsible.getId());
            dependencyMap.put("responsibleUserName", responsible.getUserName());
            dependencyMap.put("responsibleFullName", responsible.getFullName());
            dependencyMap.put("responsibleImage", responsible.getPicturePath());
        }

        if (PropertyValidator.isValid(jiraDependency.getReporter())) {
            User reporter = jiraDependency.getReporter();
            LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(), jiraDependency.getId());
            dependencyMap.put("reporterUserId", reporter.getId());
            dependencyMap.put("reporterUserName", reporter.getUserName());
            dependencyMap.put("reporterFullName", reporter.getFullName());
            dependencyMap.put("reporterImage", reporter.getPicturePath());
        }

        if (PropertyValidator.isValid(sessionBoard.getSession())) {
            Session session = sessionBoard.getSession();

            if (PropertyValidator.isValid(session.getAlmConfigurations())) {
                List<AlmConfigurations> almConfigurations = session.getAlmConfigurations();
                // Each configuration whose account has an id overwrites almAccount, so the last
                // one wins.
                for (AlmConfigurations almConfiguration : almConfigurations) {
                    if (PropertyValidator.isValid(almConfiguration.getAlmAccount())) {
                        AlmAccount almAccount = almConfiguration.getAlmAccount();
                        if (PropertyValidator.isValid(almAccount.getId())) {
                            dependencyMap.put("almAccount", almAccount);
                        }
                    }
                }
            }
        }

        if (PropertyValidator.isValid(targetJiraItem)) {

            dependencyMap.put("targetKey", targetJiraItem.getKey());

            if (PropertyValidator.isValid(targetJiraItem.getFields())) {
                JiraIssueFields jiraIssueFields = targetJiraItem.getFields();
                dependencyMap.put("targetSummary", jiraIssueFields.getSummary());

                if (PropertyValidator.isValid(jiraIssueFields.getIssuetype())) {
                    dependencyMap.put("targetIcon", jiraIssueFields.getIssuetype().getIconUrl());
                }
                if (PropertyValidator.isValid(jiraIssueFields.getStatus())) {
                    JiraStatus jiraStatus = jiraIssueFields.getStatus();
                    dependencyMap.put("targetStatus", jiraStatus.getName());
                    if (PropertyValidator.isValid(jiraStatus.getStatusCategory())) {
                        dependencyMap.put("targetStatusCategory", jiraStatus.getStatusCategory().getKey());
                    }
                }
            }
        }

        dependencyMap.put("sourceKey", item.getJiraKey());
        dependencyMap.put("linkType", "alm");
        dependencyMap.put("linkOrigin", "alm");
        dependencyMap.put("sourceItemId", jiraDependency.getSourceItemId());
        dependencyMap.put("targetItemId", jiraDependency.getTargetItemId());
        dependencyMap.put("sessionBoardId", jiraDependency.getSessionBoardId());
        dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());

        dependencyMap.put("description", jiraDependency.getDescription());
        dependencyMap.put("solutionId", jiraDependency.getSolutionId());
        dependencyMap.put("raisedOn", jiraDependency.getRaisedOn());

        if (PropertyValidator.isValid(jiraDependency.getWfStatus())) {
            dependencyMap.put("dependencyStatus", jiraDependency.getWfStatus().getTitle());
            dependencyMap.put("dependencyStatusCategory", jiraDependency.getWfStatus().getCategory());
        }
        dependencyMap.put("richDescription", jiraDependency.getRichDescription());
        dependencyMap.put("dueDate", jiraDependency.getDueDate());
        dependencyMap.put("dependencyId", jiraDependency.getId());

        jiraDependency.getLinkType().getName();

        String direction = jiraDependency.getDirection();

        // A reversed link also flips its direction. For example, "OUT" becomes "IN", so type takes
        // the inward name and arrowDirection is "forward".
        if (dependencyMap.containsKey("reverseAlm")) {
            if ("IN".equalsIgnoreCase(direction)) {
                direction = "OUT";
            } else if ("OUT".equalsIgnoreCase(direction)) {
                direction = "IN";
            }
        }

        // Any direction other than OUT, including null or an unknown value, is treated as inward.
        if ("OUT".equalsIgnoreCase(direction)) {
            dependencyMap.put("type", jiraDependency.getLinkType().getOutward());
            dependencyMap.put("arrowDirection", "reverse");
        } else {
            dependencyMap.put("type", jiraDependency.getLinkType().getInward());
            dependencyMap.put("arrowDirection", "forward");
        }

        //Sol dependency
        if (PropertyValidator.isValid(item.getSolutionBoard()) && !PropertyValidator.isValid(jiraDependency.getSessionBoardId())) {
            dependencyMap.put("isSolutionOnly", true);
        } else if (PropertyValidator.isValid(item.getSolutionBoard()) && PropertyValidator.isValid(jiraDependency.getSolutionId())) {
            dependencyMap.put("isSolutionOnly", true);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built alm dependency map for dependency: {} in {} ms", jiraDependency.getId(), (endTime - startTime));
        return dependencyMap;
    }

}
