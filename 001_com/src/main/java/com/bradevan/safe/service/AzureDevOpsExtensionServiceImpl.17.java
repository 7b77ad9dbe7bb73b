package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    @Autowired
    private JiraUtils jiraUtils;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    /**
     * Composite map key with value equality on both fields. Either field may be null, since equals
     * and hashCode go through Objects.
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
     * Fills status, status category, summary and icon into dependency maps whose target has to be
     * read from Jira. All changes happen in place on the maps in dependencyItems. Every value must
     * be a Map<String, Object>, because each one is cast without a check.
     */
    private void fetchJiraMissingItems(final Map<JiraItemKey, Object> dependencyItems) throws Exception {
        LOGGER.debug("Going to fetch missing items from Jira");
        final Set<String> almAccountIds = new HashSet<>();
        try {
            final Map<AlmAccount, Map<String, Object>> almGroupedItems = new HashMap<>();
            for (Map.Entry<JiraItemKey, Object> entry : dependencyItems.entrySet()) {
                final Map<String, Object> dependencyMap = (Map<String, Object>) entry.getValue();
                final AlmAccount almAccount = (AlmAccount) dependencyMap.get("almAccount");
                if (PropertyValidator.isValid(almAccount)) {
                    // An account enters the grouping only once it has at least one valid
                    // targetKey. Keys are unique per account, so a repeated key keeps the last map
                    // put for it.
                    Map<String, Object> almItemMap = almGroupedItems.getOrDefault(almAccount, new HashMap<>());
                    String jiraKey = (String) dependencyMap.get("targetKey");
                    if (PropertyValidator.isValid(jiraKey)) {
                        LOGGER.debug("Adding item key: {} for almAccount: {}", jiraKey, almAccount.getName());
                        almItemMap.put(jiraKey, dependencyMap);
                        almGroupedItems.put(almAccount, almItemMap);
                        almAccountIds.add(almAccount.getId());
                    }
                    // The account object is removed from every map that carried a valid one, even
                    // when its targetKey was invalid and the item is not fetched.
                    dependencyMap.remove("almAccount");
                }
            }
            if (PropertyValidator.isValid(almGroupedItems) && !almGroupedItems.isEmpty()) {
                LOGGER.debug("Found {} ALM accounts with missing items", almGroupedItems.size());
                // Accounts are re-read by id, and the grouping key is used only for its id. An
                // account the repository does not return is skipped at the check below.
                final List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(new ArrayList<>(almAccountIds));
                final Map<String, AlmAccount> almAccountMap = new HashMap<>();
                if (PropertyValidator.isValid(almAccounts)) {
                    for (final AlmAccount alm : almAccounts) {
                        almAccountMap.put(alm.getId(), alm);
                    }
                }
                for (Map.Entry<AlmAccount, Map<String, Object>> entry : almGroupedItems.entrySet()) {
                    AlmAccount almAccount = entry.getKey();
                    Map<String, Object> dependentItemsMap = entry.getValue();
                    final AlmAccount fetchedAlmAccount = almAccountMap.get(almAccount.getId());
                    if (PropertyValidator.isValid(fetchedAlmAccount) && PropertyValidator.isValid(dependentItemsMap)) {
                        final Set<String> itemKeys = dependentItemsMap.keySet();
                        // All keys of one account go out in a single request, comma-joined, e.g.
                        // "ABC-1,ABC-2".
                        final String itemKeysJoined = String.join(",", itemKeys);
                        final String jiraResponse = jiraUtils.getIssuesByKeys(itemKeysJoined, fetchedAlmAccount);
                        LOGGER.debug("Received response for almAccount: {} with items: {}", fetchedAlmAccount.getName(), itemKeysJoined);
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode root = mapper.readTree(jiraResponse);
                        JsonNode issuesArray = root.get("issues");
                        // Extract specific fields from each issue
                        if (issuesArray != null && issuesArray.isArray()) {
                            for (int i = 0; i < issuesArray.size(); i++) {
                                JsonNode issue = issuesArray.get(i);
                                String jiraKey = issue.get("key").asText();
                                LOGGER.debug("Processing Jira issue with key: {}", jiraKey);
                                String title = issue.get("fields").get("summary").asText();
                                String status = issue.get("fields").get("status").get("name").asText();
                                String statusCategory = issue.get("fields").get("status").get("statusCategory").get("key").asText();
                                String iconUrl = issue.get("fields").get("issuetype").get("iconUrl").asText();
                                // Every dependency whose targetKey matches is patched, not only
                                // the one kept in the per-account map. So several dependencies
                                // pointing at the same Jira key all receive the fetched details.
                                for (Object dependency : dependencyItems.values()) {
                                    if (!PropertyValidator.isValid(dependency)) {
                                        continue;
                                    }
                                    Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                                    String targetKey = (String) dependencyMap.get("targetKey");
                                    if (PropertyValidator.isValid(targetKey) && targetKey.equals(jiraKey)) {
                                        // Patch the dependency item with fetched details
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetStatus"))) {
                                            dependencyMap.put("targetStatus", status);
                                        }
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetStatusCategory"))) {
                                            dependencyMap.put("targetStatusCategory", statusCategory);
                                        }
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetSummary"))) {
                                            dependencyMap.put("targetSummary", title);
                                        }
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetIcon"))) {
                                            dependencyMap.put("targetIcon", iconUrl);
                                        }
                                        // Every matched dependency is marked as archived and its
                                        // dependency type is reset, whatever it held before.
                                        dependencyMap.put("isArchive", true);
                                        dependencyMap.put("dependencyType", "");
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetStatusCategory"))) {
                                            if ("Done".equalsIgnoreCase(status)) {
                                                dependencyMap.put("targetStatusCategory", "Done");
                                            } else {
                                                dependencyMap.put("targetStatusCategory", "todo");
                                                dependencyMap.put("targetStatusColor", "todo");
                                            }
                                        }
                                        if (PropertyValidator.isValid(dependencyMap.get("dueDate"))) {
                                            Date today = new Date();
                                            // Truncates to midnight UTC, not local midnight, by
                                            // dropping the milliseconds past the last whole day
                                            // since the epoch. For example, 1,000,000,000,000 ms
                                            // minus (1,000,000,000,000 % 86,400,000 = 6,400,000)
                                            // gives 999,993,600,000.
                                            today.setTime(today.getTime() - today.getTime() % (24 * 60 * 60 * 1000));

                                            if (PropertyValidator.isValid(dependencyMap.get("dependencyType"))) {
                                                if (!"Reverse Dependency".equalsIgnoreCase(dependencyMap.get("dependencyType").toString())) {
                                                    if (today.after((Date) dependencyMap.get("dueDate"))) {
                                                        dependencyMap.put("dependencyType", "Overdue Dependency");
                                                        continue;
                                                    }
                                                }
                                            }
                                            if (PropertyValidator.isValid(dependencyMap.get("dependencyStatusCategory"))) {
                                                if ("Done".equalsIgnoreCase(dependencyMap.get("dependencyStatusCategory").toString())) {
                                                    dependencyMap.put("dependencyType", "");
                                                    return;
                                                }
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
            LOGGER.debug(StringUtils.getTraceString((ex)));
        }
    }

    /**
     * Fills the dependency map in place with target details from dependentItem, then with source
     * team, iteration and end date, then with target iteration. Source lookup tries, in order:
     * item plus team container ids, sourceContainerId in containerMap, sourceKey among epic-linked
     * containers, and finally the source item's own team containers. dependentItem may be null, in
     * which case the target fields from it are left untouched.
     */
    private void enrichJiraDependencyMap(final Item dependentItem, final Map<String, Object> dependencyMap, final Map<String, Date> itemWithDatesMap, final List<Item> items, final Map<String, Container> containerMap, final Map<String, Container> epicLinkedContainersMap, final String tenant, final Map<String, TeamContainer> teamContainerMap) throws Exception {

        String linkType = (String) dependencyMap.get("linkType");
        if (PropertyValidator.isValid(dependentItem)) {
            dependencyMap.put("targetDate", dependentItem.getEndDate());
            dependencyMap.put("targetSummary", dependentItem.getTitle());
            dependencyMap.put("targetKey", dependentItem.getJiraKey());
            if (PropertyValidator.isValid(dependentItem.getStatus())) {
                dependencyMap.put("targetStatus", dependentItem.getStatus().getTitle());
                dependencyMap.put("targetStatusCategory", dependentItem.getStatus().getCategory());
            }
            // The Jira issue type icon takes precedence over the TFS item type icon. The TFS icon
            // is used only when there is no issuetype entry at all.
            if (PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) && PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map) dependentItem.getJiraFieldByKey().get("issuetype");
                if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
                    dependencyMap.put("targetIcon", issueType.get("iconUrl"));
                }
            } else if (PropertyValidator.isValid(dependentItem.getTfsItemTypeIcon())) {
                dependencyMap.put("targetIcon", dependentItem.getTfsItemTypeIcon());
            }
            // URL precedence: the stored Jira URL, then one built from the issue type's REST link,
            // then the TFS URL.
            if (PropertyValidator.isValid(dependentItem.getJiraURL())) {
                dependencyMap.put("targetTfsUrl", dependentItem.getJiraURL());
            } else if (PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) && PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map) dependentItem.getJiraFieldByKey().get("issuetype");
                if (PropertyValidator.isValid(issueType.get("self"))) {
                    String issueTypeUrl = (String) issueType.get("self");
                    // Keeps everything before "/rest" and appends the browse path, e.g.
                    // "<base>/rest/api/2/issuetype/7" with key ABC-12 becomes
                    // "<base>/browse/ABC-12". Without "/rest" the whole link is kept as the base.
                    int index = issueTypeUrl.indexOf("/rest");
                    String jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                    jiraURL += "/browse/" + dependentItem.getJiraKey();
                    dependencyMap.put("targetTfsUrl", jiraURL);
                }
            } else if (PropertyValidator.isValid(dependentItem.getTfsURL())) {
                dependencyMap.put("targetTfsUrl", dependentItem.getTfsURL());
            }
            // Falls back to the TFS id as target key only when no valid Jira key was set.
            if (!PropertyValidator.isValid(dependencyMap.get("targetKey")) && PropertyValidator.isValid(dependentItem.getTfsId())) {
                dependencyMap.put("targetKey", dependentItem.getTfsId());
            }
            dependencyMap.remove("almAccount");
        }
        if ("kendis".equalsIgnoreCase(linkType)) {
            enrichKendisDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        } else if ("alm".equalsIgnoreCase(linkType)) {
            enrichAlmDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        }
        // Once both ids are present, this branch is the only source lookup. If the item or team
        // container is not found, the container and epic fallbacks below are not tried.
        if (PropertyValidator.isValid(dependencyMap.get("sourceItemId")) && PropertyValidator.isValid(dependencyMap.get("sourceTeamContainerId"))) {
            String sourceItemId = (String) dependencyMap.get("sourceItemId");
            if (PropertyValidator.isValid(sourceItemId)) {
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(item)) {
                    String teamContainerId = (String) dependencyMap.get("sourceTeamContainerId");
                    if (PropertyValidator.isValid(teamContainerId)) {
                        TeamContainer teamContainer = teamContainerMap.get(teamContainerId);
                        if (PropertyValidator.isValid(teamContainer)) {
                            if (PropertyValidator.isValid(teamContainer.getTeam())) {
                                dependencyMap.put("sourceTeam", teamContainer.getTeam().getLabel());
                                dependencyMap.put("sourceTeamColor", teamContainer.getTeam().getColor());
                            }
                            if (PropertyValidator.isValid(teamContainer.getContainer())) {
                                dependencyMap.put("sourceContainerSequence", teamContainer.getContainer().getSequence());
                                dependencyMap.put("sourceContainerId", teamContainer.getContainer().getId());
                                dependencyMap.put("sourceIteration", teamContainer.getContainer().getLabel());
                                dependencyMap.put("sourceEndDate", teamContainer.getContainer().getEndDate());
                            }
                        } else {
                            LOGGER.debug("Could not find teamContainer for item: {}", item.getId());
                        }
                    }
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId")) && containerMap.containsKey(dependencyMap.get("sourceContainerId").toString())) {
            Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());
            if (PropertyValidator.isValid(container)) {
                dependencyMap.put("sourceIteration", container.getLabel());
                dependencyMap.put("sourceContainerSequence", container.getSequence());
                dependencyMap.put("sourceEndDate", container.getEndDate());
            }

        } else if (PropertyValidator.isValid(dependencyMap.get("sourceKey")) && epicLinkedContainersMap.containsKey(dependencyMap.get("sourceKey").toString())) {
            Container sourceContainer = epicLinkedContainersMap.get(dependencyMap.get("sourceKey").toString());
            if (PropertyValidator.isValid(sourceContainer)) {
                dependencyMap.put("sourceIteration", sourceContainer.getLabel());
                dependencyMap.put("sourceContainerSequence", sourceContainer.getSequence());
                dependencyMap.put("sourceEndDate", sourceContainer.getEndDate());
            }
        } else {
            if (PropertyValidator.isValid(dependentItem)) {
                LOGGER.debug("Source item ID or team container ID not found in dependency map for dependent item: {}", dependentItem.getId());
            }
            // The team container is chosen by the sequence of its container. If the item has no
            // team containers, the stored sourceContainerId is used instead.
            if (PropertyValidator.isValid(dependencyMap.get("sourceItemId"))) {
                String sourceItemId = (String) dependencyMap.get("sourceItemId");
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(item) &&
                        PropertyValidator.isValid(item.getTeamContainers()) &&
                        !item.getTeamContainers().isEmpty()) {
                    // Team containers are swapped for the instances held in teamContainerMap, and
                    // any id missing from that map is dropped. Only mapped team containers can be
                    // chosen below.
                    List<TeamContainer> fetchedTeamContainers = item.getTeamContainers().stream()
                            .filter(Objects::nonNull)
                            .map(tc -> teamContainerMap.get(tc.getId()))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    // Pick the team container whose container has the highest sequence
                    Optional<TeamContainer> optionalTeamContainer = fetchedTeamContainers.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(
                                    tc -> (tc.getContainer() != null) ? tc.getContainer().getSequence() : null,
                                    Comparator.nullsLast(Comparator.naturalOrder())
                            ));
                    if (optionalTeamContainer.isPresent()) {
                        TeamContainer fetchedTeamContainer = optionalTeamContainer.get();
                        if (PropertyValidator.isValid(fetchedTeamContainer)) {
                            if (PropertyValidator.isValid(fetchedTeamContainer.getTeam())) {
                                dependencyMap.put("sourceTeam", fetchedTeamContainer.getTeam().getLabel());
                                dependencyMap.put("sourceTeamColor", fetchedTeamContainer.getTeam().getColor());
                            }


                            if (PropertyValidator.isValid(fetchedTeamContainer.getContainer())) {
                                dependencyMap.put("sourceContainerSequence", fetchedTeamContainer.getContainer().getSequence());
                                dependencyMap.put("sourceContainerId", fetchedTeamContainer.getContainer().getId());
                                dependencyMap.put("sourceIteration", fetchedTeamContainer.getContainer().getLabel());
                                dependencyMap.put("sourceEndDate", fetchedTeamContainer.getContainer().getEndDate());
                            }
                        }
                    } else {
                        LOGGER.debug("Could not find team container for dependent item: {}", dependentItem.getId());
                    }
                } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId"))) {
                    Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());
                    if (PropertyValidator.isValid(container)) {
                        dependencyMap.put("sourceIteration", container.getLabel());
                        dependencyMap.put("sourceContainerSequence", container.getSequence());
                        dependencyMap.put("sourceEndDate", container.getEndDate());
                    }
                }
            }
        }
        // Target iteration comes from the epic-linked containers only when nothing earlier set
        // targetContainerSequence, so an already present sequence is kept.
        if (PropertyValidator.isValid(dependencyMap.get("targetKey")) && !PropertyValidator.isValid(dependencyMap.get("targetContainerSequence"))) {
            Container targetContainer = epicLinkedContainersMap.get(dependencyMap.get("targetKey").toString());
            if (PropertyValidator.isValid(targetContainer)) {
                dependencyMap.put("targetIteration", targetContainer.getLabel());
                dependencyMap.put("targetContainerSequence", targetContainer.getSequence());
                dependencyMap.put("targetEndDate", targetContainer.getEndDate());
            }
        }
        // Runs last so it sees the source and target fields filled in above. It is skipped when
        // there is no dependent item.
        if (PropertyValidator.isValid(dependentItem)) {
            determineDependencyType(dependentItem, dependencyMap, itemWithDatesMap, containerMap, tenant);
        }
    }

}
