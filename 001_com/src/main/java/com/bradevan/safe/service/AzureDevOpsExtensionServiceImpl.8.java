package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    /*
     * Composite key of a dependency id and a TFS item key.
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
            return Objects.equals(dependencyId, that.dependencyId) &&
                    Objects.equals(tfsKey, that.tfsKey);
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

    private static final Set<String> FORWARD_TYPES = new HashSet<>(Arrays.asList(
            "successor", "depends on", "is blocking", "produces for", "associated with"
    ));

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    private void determineDependencyType(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap, Map<String, Container> containerMap, String tenant) throws Exception {
        if (PropertyValidator.isValid(dependencyMap.get("dependencyType"))) {
            // If dependency type already set, skip further processing
            return;
        }

        if (PropertyValidator.isValid(dependencyMap.get("isArchive"))) {
            // If the item is archived, leave the dependency type empty
            dependencyMap.put("dependencyType", "");
            return;
        }

        // Determine source date
        Date sourceItemDate = null;
        if (PropertyValidator.isValid(dependencyMap.get("sourceEndDate"))) {
            sourceItemDate = (Date) dependencyMap.get("sourceEndDate");
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceKey")) && PropertyValidator.isValid(itemWithDatesMap.get(dependencyMap.get("sourceKey").toString()))) {
            sourceItemDate = itemWithDatesMap.get(dependencyMap.get("sourceKey").toString());
        } else {
            String sourceItemId = (String) dependencyMap.get("sourceItemId");
            sourceItemDate = itemWithDatesMap.get(sourceItemId);
        }

        // Determine dependency date
        Date dependencyDate = null;
        if (PropertyValidator.isValid(dependencyMap.get("targetEndDate"))) {
            dependencyDate = (Date) dependencyMap.get("targetEndDate");
        } else if (PropertyValidator.isValid(dependencyMap.get("targetKey")) && PropertyValidator.isValid(itemWithDatesMap.get(dependencyMap.get("targetKey").toString()))) {
            dependencyDate = itemWithDatesMap.get(dependencyMap.get("targetKey").toString());
        } else if (PropertyValidator.isValid(dependentItem.getTfsId()) && PropertyValidator.isValid(itemWithDatesMap) && PropertyValidator.isValid(itemWithDatesMap.get(dependentItem.getTfsId()))) {
            dependencyDate = itemWithDatesMap.get(dependentItem.getTfsId());
        }

        String type = (String) dependencyMap.get("type");

        if (!PropertyValidator.isValid(dependencyMap.get("arrowDirection"))) {
            LOGGER.debug("Arrow direction not found for dependency Id: {}", dependencyMap.get("dependencyId"));
            if (FORWARD_TYPES.contains(type.toLowerCase())) {
                dependencyMap.put("arrowDirection", "reverse");
            } else {
                dependencyMap.put("arrowDirection", "forward");
            }
        }

        boolean condition = "forward".equalsIgnoreCase(dependencyMap.get("arrowDirection").toString());

        if (PropertyValidator.isValid(dependencyMap.get("shouldReverse"))) {
            dependencyMap.put("arrowDirection", "forward");
        }

        Date today = new Date();
        today.setTime(today.getTime() - today.getTime() % (24 * 60 * 60 * 1000)); // Reset the time to 00:00:00 so we get only date

        if (PropertyValidator.isValid(sourceItemDate)) {
            sourceItemDate.setTime(sourceItemDate.getTime() - sourceItemDate.getTime() % (24 * 60 * 60 * 1000)); // Reset the time to 00:00:00 so we get only date
        }
        if (PropertyValidator.isValid(dependencyDate)) {
            dependencyDate.setTime(dependencyDate.getTime() - dependencyDate.getTime() % (24 * 60 * 60 * 1000)); // Reset the time to 00:00:00 so we get only date
        }

        // If the dependency status category is "Done", set dependency type as not defined
        if (PropertyValidator.isValid(dependencyMap.get("dependencyStatusCategory")) && "Done".equalsIgnoreCase(dependencyMap.get("dependencyStatusCategory").toString())) {
            dependencyMap.put("dependencyType", "");
            return;
        } else if (PropertyValidator.isValid(sourceItemDate) && PropertyValidator.isValid(dependencyDate)) {
            if (sourceItemDate.equals(dependencyDate)) {
                if (sourceItemDate.before(today)) {
                    // Source is overdue and dependency is also overdue
                    dependencyMap.put("dependencyType", "Overdue Dependency");
                } else {
                    // Source and dependency have the same date and are today or in the future
                    dependencyMap.put("dependencyType", "Aligned Dependency");
                }
            } else if (sourceItemDate.before(today)) {
                // Source is overdue
                if (dependencyDate.after(today)) {
                    // Dependency ends after today
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                } else if (sourceItemDate.before(dependencyDate)) {
                    // Source ends before the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                } else {
                    // Source ends after the end of the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    }
                }
            } else if (dependencyDate.before(today)) {
                // Dependency is overdue
                if (!condition) {
                    dependencyMap.put("dependencyType", "Reverse Dependency");
                } else {
                    dependencyMap.put("dependencyType", "Overdue Dependency");
                }
            } else if (dependencyDate.after(today)) {
                // Dependency ends after today
                if (sourceItemDate.after(dependencyDate)) {
                    // Source ends after the end of the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Aligned Dependency");
                    }
                } else {
                    // Source ends before the end of the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Aligned Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                }
            } else {
                // Dependency ends today
                if (dependencyDate.after(sourceItemDate)) {
                    if (sourceItemDate.before(today)) {
                        // Source is overdue
                        if (condition) {
                            dependencyMap.put("dependencyType", "Reverse Dependency");
                        } else {
                            dependencyMap.put("dependencyType", "Overdue Dependency");
                        }
                    } else {
                        if (condition) {
                            dependencyMap.put("dependencyType", "Reverse Dependency");
                        } else {
                            dependencyMap.put("dependencyType", "Overdue Dependency");
                        }
                    }
                } else {
                    // Source ends after the dependency
                    if (condition) {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerSequence")) && PropertyValidator.isValid(dependencyMap.get("targetContainerSequence"))) {
            // Refresh container values from database
            String sourceContainerId = (String) dependencyMap.get("sourceContainerId");
            String targetContainerId = (String) dependencyMap.get("targetContainerId");

            Double sourceContainerSequence = null;
            Double targetContainerSequence = null;

            // Fetch fresh container values from database
            if (PropertyValidator.isValid(sourceContainerId)) {
                Container refreshedSourceContainer = refreshContainerFromDatabase(sourceContainerId, tenant);
                if (refreshedSourceContainer != null) {
                    sourceContainerSequence = refreshedSourceContainer.getSequence();
                }
            }

            if (PropertyValidator.isValid(targetContainerId)) {
                Container refreshedTargetContainer = refreshContainerFromDatabase(targetContainerId, tenant);
                if (refreshedTargetContainer != null) {
                    targetContainerSequence = refreshedTargetContainer.getSequence();
                }
            }

            // Fallback to stored values if refresh failed
            if (sourceContainerSequence == null) {
                sourceContainerSequence = (Double) dependencyMap.get("sourceContainerSequence");
            }

            if (targetContainerSequence == null) {
                targetContainerSequence = (Double) dependencyMap.get("targetContainerSequence");
            }

            int comparison = compareContainerSequences(targetContainerSequence, sourceContainerSequence);
            if (comparison < 0) {
                // Source container comes after target container
                if (!condition) {
                    dependencyMap.put("dependencyType", "Reverse Dependency");
                } else {
                    dependencyMap.put("dependencyType", "Aligned Dependency");
                }
            } else if (comparison > 0) {
                // Source container comes before target container
                if (!condition) {
                    dependencyMap.put("dependencyType", "Aligned Dependency");
                } else {
                    dependencyMap.put("dependencyType", "Reverse Dependency");
                }
            } else {
                dependencyMap.put("dependencyType", "Aligned Dependency");
            }
        } else {
            dependencyMap.put("dependencyType", "");
        }

        if (PropertyValidator.isValid(type) && ("Related".equalsIgnoreCase(type) || "Relates to".equalsIgnoreCase(type))) {
            dependencyMap.put("arrowDirection", "");
            dependencyMap.put("dependencyType", "Aligned Dependency");
        }

        if (PropertyValidator.isValid(dependencyMap.get("dueDate")) && PropertyValidator.isValid(dependencyMap.get("dependencyType")) && !"Reverse Dependency".equalsIgnoreCase(dependencyMap.get("dependencyType").toString()) && today.after((Date) dependencyMap.get("dueDate"))) {
            dependencyMap.put("dependencyType", "Overdue Dependency");
        }
    }

    private void fetchTfsMissingItems(Map<TfsItemKey, Object> dependencyItems) throws Exception {
        LOGGER.debug("Fetching {} missing items from TFS", dependencyItems.size());
        long startTime = System.currentTimeMillis();

        Map<String, Object> dependencyItemsMap = new HashMap<>();

        Set<String> almAccountIds = new HashSet<>();

        try {
            // Group missing TFS items by ALM account
            Map<AlmAccount, Map<String, Object>> almGroupedItems = new HashMap<>();
            for (Map.Entry<TfsItemKey, Object> entry : dependencyItems.entrySet()) {
                Map<String, Object> dependencyMap = (Map<String, Object>) entry.getValue();

                // Fetch the ALM account for the item
                AlmAccount almAccount = (AlmAccount) dependencyMap.get("almAccount");

                if (PropertyValidator.isValid(almAccount)) {
                    almAccountIds.add(almAccount.getId());
                    // Fetch the existing map of items for this ALM account or create a new one if absent
                    Map<String, Object> almItemMap = almGroupedItems.getOrDefault(almAccount, new HashMap<>());

                    // Get the target key of the item
                    String tfsKey = (String) dependencyMap.get("targetKey");

                    if (PropertyValidator.isValid(tfsKey)) {
                        LOGGER.debug("Adding item key: {} for almAccount: {}", tfsKey, almAccount.getName());
                        dependencyItemsMap.put(tfsKey, dependencyItemsMap);
                        // Add the item key and its dependency map to the ALM item map
                        almItemMap.put(tfsKey, dependencyMap);
                        almGroupedItems.put(almAccount, almItemMap);
                    }

                    // Remove the ALM account object from the dependency map
                    dependencyMap.remove("almAccount");
                }
            }

            // Ensure the grouped item map is not empty before making the API request
            if (PropertyValidator.isValid(almGroupedItems) && !almGroupedItems.isEmpty()) {
                List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(new ArrayList<>(almAccountIds));
                Map<String, AlmAccount> almAccountsMap = new HashMap<>();

                if (PropertyValidator.isValid(almAccounts)) {
                    for (AlmAccount alm : almAccounts) {
                        if (PropertyValidator.isValid(alm)) {
                            almAccountsMap.put(alm.getId(), alm);
                        }
                    }
                }

                LOGGER.debug("Found {} ALM accounts with missing items", almGroupedItems.size());
                // Iterate through each ALM account and its associated items
                for (Map.Entry<AlmAccount, Map<String, Object>> entry : almGroupedItems.entrySet()) {
                    AlmAccount almAccount = entry.getKey();
                    Map<String, Object> dependentItemsMap = entry.getValue();

                    AlmAccount fetchedAlmAccount = almAccountsMap.get(almAccount.getId());

                    if (PropertyValidator.isValid(fetchedAlmAccount) && PropertyValidator.isValid(dependentItemsMap)) {


                        // Get the item keys as a comma-separated string
                        Set<String> itemKeys = dependentItemsMap.keySet();
                        String itemKeysJoined = String.join(",", itemKeys);

                        // Call TFSUtils API to fetch items for the given ALM account
                        String tfsResponse = tfsUtils.getItems("1", itemKeysJoined, fetchedAlmAccount);
                        LOGGER.debug("Received response for almAccount: {} with items: {}", fetchedAlmAccount.getName(), itemKeysJoined);

                        // Parse the response JSON
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode root = mapper.readTree(tfsResponse);

                        JsonNode valueArray = root.get("value");

                        // Process the array of values returned by TFS
                        if (valueArray != null && valueArray.isArray()) {
                            for (int i = 0; i < valueArray.size(); i++) {
                                JsonNode item = valueArray.get(i);
                                String tfsKey = item.get("fields").get("System.Id").asText();
                                LOGGER.debug("Processing TFS item with key: {}", tfsKey);
                                String title = item.get("fields").get("System.Title").asText();
                                String state = item.get("fields").get("System.State").asText();

                                // Find the corresponding dependency map using the key and update missing details
                                for (Object dependency : dependencyItems.values()) {
                                    if (!PropertyValidator.isValid(dependency)) continue;

                                    Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                                    String targetKey = (String) dependencyMap.get("targetKey");

                                    if (PropertyValidator.isValid(targetKey) && targetKey.equals(tfsKey)) {
                                        // Update the dependency map with target details from TFS response
                                        dependencyMap.put("targetStatus", state);
                                        dependencyMap.put("targetSummary", title);
                                        dependencyMap.put("isArchive", true);
                                        dependencyMap.put("dependencyType", "");
                                        if ("Done".equalsIgnoreCase(state)) {
                                            dependencyMap.put("targetStatusCategory", "Done");
                                        } else {
                                            dependencyMap.put("targetStatusCategory", "todo");
                                        }

                                        if (PropertyValidator.isValid(dependencyMap.get("dueDate"))) {
                                            Date today = new Date();
                                            today.setTime(today.getTime() - today.getTime() % (24 * 60 * 60 * 1000));
                                            if (PropertyValidator.isValid(dependencyMap.get("dependencyType")) && !"Reverse Dependency".equalsIgnoreCase(dependencyMap.get("dependencyType").toString()) && today.after((Date) dependencyMap.get("dueDate"))) {
                                                dependencyMap.put("dependencyType", "Overdue Dependency");
                                            } else if (PropertyValidator.isValid(dependencyMap.get("dependencyStatusCategory")) && "Done".equalsIgnoreCase(dependencyMap.get("dependencyStatusCategory").toString())) {
                                                dependencyMap.put("dependencyType", "");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                LOGGER.debug("No ALM accounts with missing items found");
            }
        } catch (Exception ex) {
            LOGGER.debug(StringUtils.getTraceString(ex));
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Fetched missing items from TFS in {} ms", endTime - startTime);
    }

    @Override
    public Map<String, Object> fetchImages(Map<String, Object> requestBody) throws Exception {

        LOGGER.debug("Fetching images for Azure DevOps Extension");

        Map<String, Object> response = new HashMap<>();

        try {
            for (Map.Entry<String, Object> imageData : requestBody.entrySet()) {
                Map<String, Object> imageMap = (Map<String, Object>) imageData.getValue();

                String picturePath = (String) imageMap.get("picturePath");

                String imageUrl = S3Utils.getSecureUrl(null, picturePath, true);

                response.put(imageData.getKey(), imageUrl);
            }

        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            response.put("error", "Error fetching images");
        }

        return response;

    }

    private boolean isItemInSolutionBoard(Item item, String solutionBoardId, Map<String, Set<String>> epicLinkedSolutionBoardsMap) {
        if (PropertyValidator.isValid(item.getSolutionBoard()) && solutionBoardId.equalsIgnoreCase(item.getSolutionBoard().getId())) {
            return true;
        }

        // Check if the current solution board is available in the map of all solution boards
        if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
            List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");

            if (PropertyValidator.isValid(additionalSolutionBoards)) {
                for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                    if (solutionBoardId.equalsIgnoreCase(solutionBoard.getId())) {
                        return true;
                    }
                }
            }

        }

        // Check if the item is an epic link
        if (PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(item.getTfsId())) {
            Set<String> linkedSolutionBoards = epicLinkedSolutionBoardsMap.get(item.getTfsId());
            if (PropertyValidator.isValid(linkedSolutionBoards) && linkedSolutionBoards.contains(solutionBoardId)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> mergeDependenciesForSamePiBoard(Map<String, Object> boardWithDependenciesMap) {
        LOGGER.debug("Merging dependencies for the same PI board for {} boards", boardWithDependenciesMap != null ? boardWithDependenciesMap.size() : 0);
        long startTime = System.currentTimeMillis();

        // Create a new map to store merged data
        Map<String, Object> mergedMap = new HashMap<>();

        // Group boards by PI board ID (second part of composite key)
        Map<String, List<Map<String, Object>>> piBoardGroups = new HashMap<>();

        for (Map.Entry<String, Object> entry : boardWithDependenciesMap.entrySet()) {
            String compositeKey = entry.getKey();
            Map<String, Object> boardData = (Map<String, Object>) entry.getValue();

            // Extract PI board ID from composite key (format: solutionBoardId::piBoardId)
            String[] keyParts = compositeKey.split("::");
            if (keyParts.length == 2) {
                String sessionBoardId = keyParts[1];

                // Group by PI board ID
                piBoardGroups.computeIfAbsent(sessionBoardId, k -> new ArrayList<>()).add(boardData);
            } else {
                // If composite key doesn't match expected format, keep as is
                mergedMap.put(compositeKey, boardData);
            }
        }

        // Merge dependencies for each PI board group
        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : piBoardGroups.entrySet()) {
            String sessionBoardId = groupEntry.getKey();
            List<Map<String, Object>> boardGroup = groupEntry.getValue();

            if (boardGroup.size() == 1) {
                // Single board - no need to merge, keep original data with original key
                Map<String, Object> boardData = boardGroup.get(0);
                String compositeKey = findCompositeKeyForBoardData(boardWithDependenciesMap, boardData);
                if (compositeKey != null) {
                    mergedMap.put(compositeKey, boardData);
                }
            } else {
                Map<String, Object> mergedBoardData = mergeBoardDependencies(boardGroup);
                String firstCompositeKey = findCompositeKeyForBoardData(boardWithDependenciesMap, boardGroup.get(0));
                if (firstCompositeKey != null) {
                    mergedMap.put(firstCompositeKey, mergedBoardData);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Merged dependencies for {} PI boards into {} entries in {} ms",
                piBoardGroups.size(), mergedMap.size(), endTime - startTime);

        return mergedMap;
    }

    private String findCompositeKeyForBoardData(Map<String, Object> boardWithDependenciesMap, Map<String, Object> boardData) {
        for (Map.Entry<String, Object> entry : boardWithDependenciesMap.entrySet()) {
            if (entry.getValue().equals(boardData)) {
                return entry.getKey();
            }
        }
        return null;
    }

}
