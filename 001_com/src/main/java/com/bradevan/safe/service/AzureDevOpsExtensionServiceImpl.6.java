package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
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
     * Internal class to represent a unique key for TFS item dependencies
     */
    private static class TfsItemKey {
        private final String dependencyId;
        private final String tfsKey;

        public TfsItemKey(String dependencyId, String tfsKey) {
            this.dependencyId = dependencyId;
            this.tfsKey = tfsKey;
        }

        public String getDependencyId() {
            return dependencyId;
        }

        public String getTfsKey() {
            return tfsKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TfsItemKey that = (TfsItemKey) o;
            return Objects.equals(dependencyId, that.dependencyId) && Objects.equals(tfsKey, that.tfsKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dependencyId, tfsKey);
        }

        @Override
        public String toString() {
            return "TfsItemKey{" +
                    "dependencyId='" + dependencyId + '\'' +
                    ", tfsKey='" + tfsKey + '\'' +
                    '}';
        }
    }


    /**
     * Replaces the "type" label with its counterpart, ignoring case. For example "blocked by"
     * becomes "is Blocking" and "is Blocking" becomes "Blocked By". Unknown labels are left as
     * they are. "type" must be present.
     */
    private void reverseKendisDependencyType(Map<String, Object> dependencyMap) {

        if ("Associated By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Associated with");
        } else if ("Blocked By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "is Blocking");
        } else if ("Depends on".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Dependent on");
        } else if ("Associated with".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Associated By");
        } else if ("is Blocking".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Blocked By");
        } else if ("Dependent on".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Depends on");
        }
    }

    /**
     * Adds comments to the dependency map if they exist
     *
     * @param dependencyMap   The dependency map to update
     * @param conversations   List of conversations/comments
     * @param conversationMap Map of conversation IDs to Conversation objects
     */
    private void addCommentsToDependency(Map<String, Object> dependencyMap, List<Conversation> conversations,
                                         Map<String, Conversation> conversationMap) throws Exception {
        // Does nothing when there are no conversations. Otherwise "comments" gets one map per
        // conversation. A map may be empty if the conversation itself is invalid.
        if (PropertyValidator.isValid(conversations)) {
            List<Map<String, Object>> commentsList = conversations.stream().map(conversationRef -> {
                // Use the conversation from the map if available, otherwise use the reference
                Conversation comment = conversationRef;
                if (PropertyValidator.isValid(comment) && PropertyValidator.isValid(comment.getId())) {
                    // The loaded Conversation is preferred, so text and user come from the full
                    // record rather than the reference.
                    comment = conversationMap.getOrDefault(comment.getId(), comment);
                }

                Map<String, Object> commentMap = new HashMap<>();
                if (PropertyValidator.isValid(comment)) {
                    if (PropertyValidator.isValid(comment)) {
                        if (PropertyValidator.isValid(comment.getText())) {
                            // Strip markup and email addresses, keep only the plain text
                            String input = comment.getText();

                            // Remove "~~[~" and "~]" markers
                            String cleaned = input.replaceAll("~~\\[~|~\\]", "");

                            // Remove "[-" and "-]" markers
                            cleaned = cleaned.replaceAll("\\[-|\\-\\]", "");

                            // Remove all &nbsp;
                            cleaned = cleaned.replaceAll("&nbsp;", "");

                            // Remove all email addresses
                            cleaned = cleaned.replaceAll("\\b[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,6}\\b", "");

                            // Remove extra whitespace
                            cleaned = cleaned.replaceAll("\\s+", " ").trim();

                            // Markers, &nbsp; and email addresses are removed first, and runs of
                            // whitespace are collapsed last so the gaps left behind shrink to one
                            // space. For example "See ~~[~Ann~] [-v2-] &nbsp; ok" becomes "See Ann
                            // v2 ok".
                            commentMap.put("comment", cleaned);
                        }
                        if (PropertyValidator.isValid(comment.getUser())) {
                            User user = comment.getUser();

                            if (PropertyValidator.isValid(user.getFullName())) {
                                commentMap.put("createdBy", user.getFullName());
                            }
                            if (PropertyValidator.isValid(user.getId())) {
                                commentMap.put("userId", user.getId());
                            }
                            if (PropertyValidator.isValid(user.getUserName())) {
                                commentMap.put("userEmail", user.getUserName());
                            }
                            if (PropertyValidator.isValid(user.getPicturePath())) {
                                commentMap.put("userImage", user.getPicturePath());
                            }
                        }
                        // These two keys are always set, even when the value is null.
                        commentMap.put("createdAt", comment.getCreatedOn());
                        commentMap.put("id", comment.getId());
                    }
                }
                return commentMap;
            }).collect(Collectors.toList());

            dependencyMap.put("comments", commentsList);
        }
    }

    /**
     * Processes ALM dependencies for an item
     */
    private void processAlmDependencies(Item item, SessionBoard sessionBoard, Map<String, Object> itemDependenciesMap,
                                        Set<String> dependencyItems, Set<String> linkedTfsKeys, Map<TfsItemKey, Object> missingItemsMap, String tenant,
                                        Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, TeamContainer> teamContainerMap,
                                        Map<String, SessionBoard> sessionBoardMap, Set<String> teamContainerIds, Set<String> containerIds,
                                        Map<String, Object> boardWithLinkTypesMap, Set<String> sessionBoardIds,
                                        Map<String, Object> almDependenciesMap, Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Processing ALM dependencies for item: {}", item.getTfsId());
        long startTime = System.currentTimeMillis();


        // Process Jira dependencies
        if (!PropertyValidator.isValid(item.getJiraDependencies())) {
            LOGGER.debug("No Jira dependencies found for item: {}", item.getTfsId());
            return;
        }

        Map<String, Map<String, Object>> missingItemIdsDependencies = new HashMap<>();
        Map<String, Map<String, Object>> missingTFSURLsDependencies = new HashMap<>();

        for (ItemJiraDependency jiraDependencyRef : item.getJiraDependencies()) {
            // Get the full ItemJiraDependency object from the map
            ItemJiraDependency jiraDependency = itemJiraDependencyMap.get(jiraDependencyRef.getId());
            if (jiraDependency == null) {
                LOGGER.debug("ItemJiraDependency not found in map for ID: {}", jiraDependencyRef.getId());
                continue;
            }

            // Check if direction is set
            if (PropertyValidator.isValid(jiraDependencyRef.getDirection())) {
                // The direction on the item's reference overrides the one on the shared object.
                jiraDependency.setDirection(jiraDependencyRef.getDirection());
            }

            if (PropertyValidator.isValid(jiraDependency) && PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {

                // Swap direction when this item is the link's target
                if (PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {
                    // When the loaded item is the link's target, flip the link so it reads from
                    // this item's side. These changes land on the shared object from
                    // itemJiraDependencyMap, so any later reader of the same entry sees the
                    // swapped fields.
                    if (jiraDependency.getTargetTFSItem().getUrl().equalsIgnoreCase(item.getTfsURL())) {

                        // Swap source and Target
                        TFSIssue source = jiraDependency.getSourceTFSItem();
                        TFSIssue target = jiraDependency.getTargetTFSItem();

                        String linkType = jiraDependency.getTfsLinkType();

                        // Flips the direction suffix only. "System.LinkTypes.Dependency-Forward"
                        // becomes "System.LinkTypes.Dependency-Reverse", and the reverse way too.
                        // Any other type, such as "System.LinkTypes.Related", is kept as it is.
                        if (linkType.endsWith("-Forward")) {
                            linkType = linkType.substring(0, linkType.length() - "-Forward".length()) + "-Reverse";
                        } else if (linkType.endsWith("-Reverse")) {
                            linkType = linkType.substring(0, linkType.length() - "-Reverse".length()) + "-Forward";
                        }

                        jiraDependency.setTfsLinkType(linkType);
                        jiraDependency.setTargetTFSItem(source);
                        jiraDependency.setSourceTFSItem(target);
                        // The old source item id must be read here, before setSourceItemId
                        // overwrites it with this item's id.
                        jiraDependency.setTargetItemId(jiraDependency.getSourceItemId());
                        jiraDependency.setSourceItemId(item.getId());

                        // After a swap, the link is tied to the first session board of this item.
                        if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
                            String sessionBoardId = item.getSessionBoards().get(0).getId();
                            jiraDependency.setSessionBoardId(sessionBoardId);
                        }
                    }
                }

                // Check for duplicate if targetTfsItem is available for ALM dependencies
                if (PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {
                    // The duplicate scan runs only for target TFS ids listed in linkedTfsKeys. An
                    // existing entry matches when its targetKey or sourceKey equals that id.
                    if (linkedTfsKeys.contains(jiraDependency.getTargetTFSItem().getTfsId())) {
                        boolean isDuplicate = false;
                        for (Object dependency : itemDependenciesMap.values()) {
                            Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                            if (jiraDependency.getTargetTFSItem().getTfsId().equals(dependencyMap.get("targetKey")) || jiraDependency.getTargetTFSItem().getTfsId().equals(dependencyMap.get("sourceKey"))) {
                                if (PropertyValidator.isValid(dependencyMap.get("type"))) {
                                    // A Dependency-Forward/Reverse link is skipped when a
                                    // Predecessor or Successor entry already covers the same TFS
                                    // id. A Related link is skipped when a Related entry does. Any
                                    // other pairing is still added.
                                    if ((dependencyMap.get("type").toString().equalsIgnoreCase("Predecessor") || dependencyMap.get("type").toString().equalsIgnoreCase("Successor")) && ("System.LinkTypes.Dependency-Forward".equalsIgnoreCase(jiraDependency.getTfsLinkType()) || "System.LinkTypes.Dependency-Reverse".equalsIgnoreCase(jiraDependency.getTfsLinkType()))) {
                                        // Skip this alm dependency as duplicate exists
                                        LOGGER.debug("Skipping ALM dependency as it already exists in itemDependenciesMap for item: {} and dependency : {}", item.getId(), jiraDependency.getId());
                                        isDuplicate = true;
                                        break;
                                    } else if (("System.LinkTypes.Related".equalsIgnoreCase(jiraDependency.getTfsLinkType()) && dependencyMap.get("type").toString().equalsIgnoreCase("Related"))) {
                                        // Skip this alm dependency as duplicate exists
                                        LOGGER.debug("Skipping ALM dependency as it already exists in itemDependenciesMap for item: {} and dependency : {}", item.getId(), jiraDependency.getId());
                                        isDuplicate = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isDuplicate) {
                            continue;
                        }
                    }
                }

                // Create dependency map
                Map<String, Object> dependencyMap = buildAlmDependencyMap(jiraDependency, item, sessionBoard, linkedTfsKeys,
                        teamContainerIds, containerIds, boardWithLinkTypesMap);


                // Add comments to dependency map if they exist
                addCommentsToDependency(dependencyMap, jiraDependency.getConversations(), conversationMap);

                // Process dependency based on available data
                if (PropertyValidator.isValid(jiraDependency.getTargetItemId())) {
                    // We have the dependent item ID, add directly
                    if (itemDependenciesMap.containsKey(jiraDependency.getTargetItemId())) {
                        // A dependency for the same target item is already present
                        boolean shouldAdd = false;
                        // The target item already has an entry. The ALM link is still added when
                        // its session board id equals the current board.
                        if (PropertyValidator.isValid(jiraDependency.getSessionBoardId())) {
                            if (sessionBoard.getId().equalsIgnoreCase(jiraDependency.getSessionBoardId())) {
                                // ALM dependency belongs to this board, add it
                                shouldAdd = true;
                            }
                        }
                        // Otherwise it is added if the new entry and any existing entry differ in
                        // being "Related". Every entry in the map is compared, not just the one
                        // for this target.
                        if (!shouldAdd) {
                            // Otherwise add only if one side is Related and the other is not
                            for (Object dependency : itemDependenciesMap.values()) {
                                Map<String, Object> fetchedDependencyMap = (Map<String, Object>) dependency;
                                String fetchedDependencyMapType = String.valueOf(fetchedDependencyMap.get("type"));
                                String newDependencyMapType = String.valueOf(dependencyMap.get("type"));

                                boolean isFetchedDepRelated = "Related".equalsIgnoreCase(fetchedDependencyMapType);
                                boolean isFetchedDepDep = !isFetchedDepRelated;
                                boolean isDepRelated = "Related".equalsIgnoreCase(newDependencyMapType);
                                boolean isDepDep = !isDepRelated;

                                if ((isFetchedDepRelated && isDepDep) || (isDepRelated && isFetchedDepDep)) {
                                    // Only when either of them is related, we can substitute the fetched one with new data
                                    shouldAdd = true;
                                    break;
                                }
                            }
                        }

                        if (shouldAdd) {
                            if (PropertyValidator.isValid(jiraDependency.getTargetItemId()))
                                dependencyItems.add(jiraDependency.getTargetItemId());
                            // Stored under the target TFS id, not the item id. The entry already
                            // held under targetItemId stays next to it.
                            itemDependenciesMap.put(jiraDependency.getTargetTFSItem().getTfsId(), dependencyMap);
                        } else {
                            // Put any discarded dependency to a map for later perusal
                            almDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                        }
                    } else {
                        itemDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                    }
                    // Both ends are recorded whether the link was added or set aside.
                    dependencyItems.add(jiraDependency.getSourceItemId());
                    dependencyItems.add(jiraDependency.getTargetItemId());
                } else if (PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {
                    // We have the target TFS item, add to missingItemsMap for later lookup
                    // Create a unique key using the dependency ID and TFS key
                    // This allows multiple dependencies with the same targetKey
                    LOGGER.debug("Missing item Id against tfsId: {}", jiraDependency.getTargetTFSItem().getTfsId());
                    // These two maps are keyed by TFS id and by URL, so a second link to the same
                    // target replaces the first. missingItemsMap keeps both, because its key also
                    // holds the dependency id.
                    missingItemIdsDependencies.put(jiraDependency.getTargetTFSItem().getTfsId(), dependencyMap);
                    missingTFSURLsDependencies.put(jiraDependency.getTargetTFSItem().getUrl(), dependencyMap);
                    // The dependency id was copied by buildAlmDependencyMap and must be non-null
                    // here.
                    String dependencyId = dependencyMap.get("dependencyId").toString();

                    TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, jiraDependency.getTargetTFSItem().getTfsId());
                    // Placeholder entry under the TFS id until the real item is resolved below.
                    itemDependenciesMap.put(jiraDependency.getTargetTFSItem().getTfsId(), dependencyMap);
                    missingItemsMap.put(tfsItemKey, dependencyMap);
                }
            }
        }

        // All unresolved targets are looked up in one tenant-scoped query by URL. The results are
        // then matched back by TFS id.
        if (!missingItemIdsDependencies.isEmpty()) {
            // For missing itemIds but valid target TFS items, look the items up by their TFS URLs
            Set<String> missingTfsUrls = missingTFSURLsDependencies.keySet();
            Set<String> missingTfsKeys = missingItemIdsDependencies.keySet();
            BasicDBObject where = new BasicDBObject();
            where.append("tfsURL", new BasicDBObject("$in", missingTfsUrls));
            where.append("tenant", tenant);
            List<DBObject> pipe = buildItemAggregationPipeline(where);
            List<Item> allDependentItems = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);
            if (PropertyValidator.isValid(allDependentItems)) {
                // Only keep items with session boards
                List<Item> dependentItems = allDependentItems.stream().filter(dependentItem -> PropertyValidator.isValid(dependentItem.getSessionBoards()) && !dependentItem.getSessionBoards().isEmpty()).collect(Collectors.toList());
                LOGGER.debug("Found : {} items whose item ids were missing but dependency was present", dependentItems.size());
                Set<String> foundTfsKeys = new HashSet<>();
                // Process dependent items
                for (Item dependentItem : dependentItems) {
                    Map<String, Object> missingItemMap = missingItemIdsDependencies.get(dependentItem.getTfsId());
                    if (PropertyValidator.isValid(missingItemMap)) {
                        // Check whether a dependency for the same item is already present
                        if (itemDependenciesMap.containsKey(dependentItem.getId())) {
                            Map<String, Object> fetchedDependencyMap = (Map<String, Object>) itemDependenciesMap.get(dependentItem.getId());
                            String fetchedDependencyMapType = String.valueOf(fetchedDependencyMap.get("type"));
                            String newDependencyMapType = String.valueOf(missingItemMap.get("type"));

                            boolean isFetchedDepRelated = "Related".equalsIgnoreCase(fetchedDependencyMapType);
                            boolean isFetchedDepDep = !isFetchedDepRelated;
                            boolean isDepRelated = "Related".equalsIgnoreCase(newDependencyMapType);
                            boolean isDepDep = !isDepRelated;

                            if (((isFetchedDepRelated && isDepDep) || (isDepRelated && isFetchedDepDep)) && PropertyValidator.isValid(dependentItem.getId())) {
                                dependencyItems.add(dependentItem.getId());
                            }
                        } else {
                            // Stored under the item id. The placeholder under the TFS id is also
                            // still present.
                            itemDependenciesMap.put(dependentItem.getId(), missingItemMap);
                        }
                        dependencyItems.add(dependentItem.getId());
                    }
                    foundTfsKeys.add(dependentItem.getTfsId());
                }
                // Also put all the dependencies from missingItemIdsDependencies whose items were not found
                for (String missingTfsKey : missingTfsKeys) {
                    if (!foundTfsKeys.contains(missingTfsKey)) {
                        itemDependenciesMap.put(missingTfsKey, missingItemIdsDependencies.get(missingTfsKey));
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("Processed ALM dependencies for item: {} in {} ms", item.getTfsId(), (endTime - startTime));
    }


    /**
     * Builds the dependency map for a single ALM link
     */
    private Map<String, Object> buildAlmDependencyMap(ItemJiraDependency jiraDependency, Item item,
                                                      SessionBoard sessionBoard, Set<String> linkedTfsKeys, Set<String> teamContainerIds,
                                                      Set<String> containerIds, Map<String, Object> boardWithLinkTypesMap) throws Exception {

        long startTime = System.currentTimeMillis();


        // Keys set here are read back by processAlmDependencies ("type", "targetKey", "sourceKey",
        // "dependencyId").
        Map<String, Object> dependencyMap = new HashMap<>();
        TFSIssue targetTfsItem = jiraDependency.getTargetTFSItem();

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
        // Show which data source has this link
        if (PropertyValidator.isValid(sessionBoard.getSession())) {
            Session session = sessionBoard.getSession();
            if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
                TFSAlmConfigurations tfsAlmConfigurations = session.getTfsAlmConfigurations();
                if (PropertyValidator.isValid(tfsAlmConfigurations.getAlmAccount())) {
                    AlmAccount almAccount = tfsAlmConfigurations.getAlmAccount();
                    if (PropertyValidator.isValid(almAccount.getId())) {
                        dependencyMap.put("almAccount", almAccount);
                    }
                }
            }
        }

        // After any swap, targetKey is the other side and sourceKey is always the item being
        // processed.
        dependencyMap.put("targetKey", targetTfsItem.getTfsId());
        dependencyMap.put("sourceKey", item.getTfsId());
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

        // Set richDescription
        dependencyMap.put("richDescription", jiraDependency.getRichDescription());
        dependencyMap.put("dueDate", jiraDependency.getDueDate());
        // Define dependencyId
        dependencyMap.put("dependencyId", jiraDependency.getId());
        // Set linkType
        dependencyMap.put("linkType", "alm");

        // "reverseLink" is only ever set to true. When the direction is not "reverse" the key is
        // absent.
        if ("reverse".equalsIgnoreCase(jiraDependency.getDirection())) {
            // Add a reverse link boolean
            dependencyMap.put("reverseLink", true);
        }

        String tfsLinkType = jiraDependency.getTfsLinkType();
        // Link-type settings are keyed by the TFS link type. "name" becomes the dependency type.
        // An "isForward" of true gives arrowDirection "reverse", and any other value gives
        // "forward".
        Map<String, Object> attribute = (Map<String, Object>) boardWithLinkTypesMap.get(tfsLinkType);
        if (PropertyValidator.isValid(attribute)) {

            String name = (String) attribute.get("name");
            Map<String, Object> attributes = (attribute.get("attributes") != null) ? (Map<String, Object>) attribute.get("attributes") : null;

            if (PropertyValidator.isValid(attributes)) {
                Boolean isForward = (Boolean) attributes.get("isForward");
                if (PropertyValidator.isValid(isForward) && isForward) {
                    dependencyMap.put("arrowDirection", "reverse");
                } else {
                    dependencyMap.put("arrowDirection", "forward");
                }
            }
            if (PropertyValidator.isValid(name)) {
                dependencyMap.put("type", name);
            }
        }
        // With no resolved name, type becomes "" and arrowDirection is forced to "forward". So
        // "type" is never null in the returned map.
        if (!PropertyValidator.isValid(dependencyMap.get("type"))) {
            dependencyMap.put("type", "");
            dependencyMap.put("arrowDirection", "forward");
        }
        // Marked solution-only when the item is on a solution board and either has no session
        // board id or carries a solution id. Otherwise the key is absent.
        if (PropertyValidator.isValid(item.getSolutionBoard()) && !PropertyValidator.isValid(jiraDependency.getSessionBoardId())) {
            // Solution board item without a session board id
            dependencyMap.put("isSolutionOnly", true);
        } else if (PropertyValidator.isValid(item.getSolutionBoard()) && PropertyValidator.isValid(jiraDependency.getSolutionId())) {
            // Solution board item with a solution id
            dependencyMap.put("isSolutionOnly", true);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built alm dependency map for dependency: {} in {} ms", jiraDependency.getId(), (endTime - startTime));

        return dependencyMap;
    }

}
