package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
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
     * Writes target and source fields into dependencyMap in place. Target defaults come from the
     * dependent item, and the link type then adds team and iteration. determineDependencyType runs
     * last, so it sees every key set here.
     */
    private void enrichDependencyMap(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap,
                                     List<Item> items, Map<String, Container> containerMap, Map<String, Container> epicLinkedContainersMap, String tenant, Map<String, TeamContainer> teamContainerMap) throws Exception {

        // Enrich target information from dependent item
        String linkType = (String) dependencyMap.get("linkType");

        // TFS values are written first as defaults. When the item has a Jira key, the Jira key,
        // URL and issue-type icon overwrite them below.
        dependencyMap.put("targetDate", dependentItem.getEndDate());
        dependencyMap.put("targetSummary", dependentItem.getTitle());
        dependencyMap.put("targetKey", dependentItem.getTfsId());
        dependencyMap.put("targetIcon", dependentItem.getTfsItemTypeIcon());
        dependencyMap.put("targetTfsUrl", dependentItem.getTfsURL());

        if (PropertyValidator.isValid(dependentItem.getJiraKey())) {
            dependencyMap.put("targetKey", dependentItem.getJiraKey());

            if (PropertyValidator.isValid(dependentItem.getJiraURL())) {
                dependencyMap.put("targetTfsUrl", dependentItem.getJiraURL());
            } else if (PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) &&
                    PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map<String, Object>) dependentItem.getJiraFieldByKey().get("issuetype");

                if (PropertyValidator.isValid(issueType.get("self"))) {
                    String issueTypeUrl = (String) issueType.get("self");
                    // Keeps everything before the first "/rest" and appends the browse path. For
                    // example, "host/rest/api/2/issuetype/7" with key ABC-12 becomes
                    // "host/browse/ABC-12". Without "/rest" the whole value is kept.
                    int index = issueTypeUrl.indexOf("/rest");
                    String jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                    jiraURL += "/browse/" + dependentItem.getJiraKey();
                    dependencyMap.put("targetTfsUrl", jiraURL);
                }
                if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
                    dependencyMap.put("targetIcon", issueType.get("iconUrl"));
                }
            }
            // Covers the case where a valid Jira URL skipped the block above. The issue-type icon
            // is applied only if no icon has been set so far.
            if (!PropertyValidator.isValid(dependencyMap.get("targetIcon")) && PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) &&
                    PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map<String, Object>) dependentItem.getJiraFieldByKey().get("issuetype");
                if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
                    dependencyMap.put("targetIcon", issueType.get("iconUrl"));
                }
            }
        }
        if (PropertyValidator.isValid(dependentItem.getStatus())) {
            dependencyMap.put("targetStatus", dependentItem.getStatus().getTitle());
            dependencyMap.put("targetStatusCategory", dependentItem.getStatus().getCategory());
        }

        // Enrich target team and container information depending on the link type
        if ("kendis".equalsIgnoreCase(linkType)) {
            enrichKendisDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        } else if ("alm".equalsIgnoreCase(linkType)) {
            enrichAlmDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        }

        // Always remove "almAccount" regardless of the linkType
        dependencyMap.remove("almAccount");

        // The source side is resolved in a fixed precedence: sourceItemId with
        // sourceTeamContainerId, then sourceContainerId found in containerMap, then sourceKey
        // found in epicLinkedContainersMap, then the item's own team containers. The first branch
        // is chosen on the ids alone. If the item or the team container cannot be found, nothing
        // source-side is written and the later branches are not tried.
        if (PropertyValidator.isValid(dependencyMap.get("sourceItemId")) && PropertyValidator.isValid(dependencyMap.get("sourceTeamContainerId"))) {
            String sourceItemId = (String) dependencyMap.get("sourceItemId");

            if (PropertyValidator.isValid(sourceItemId)) {
                // Find the source item from the items collection
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);

                if (PropertyValidator.isValid(item)) {
                    String teamContainerId = (String) dependencyMap.get("sourceTeamContainerId");
                    if (PropertyValidator.isValid(teamContainerId)) {
                        // Get the TeamContainer object from the map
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
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId")) &&
                containerMap.containsKey(dependencyMap.get("sourceContainerId").toString())) {

            Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());

            if (PropertyValidator.isValid(container)) {
                dependencyMap.put("sourceIteration", container.getLabel());
                dependencyMap.put("sourceContainerSequence", container.getSequence());
                dependencyMap.put("sourceEndDate", container.getEndDate());
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceKey")) &&
                epicLinkedContainersMap.containsKey(dependencyMap.get("sourceKey").toString())) {
            Container sourceContainer = epicLinkedContainersMap.get(dependencyMap.get("sourceKey").toString());
            if (PropertyValidator.isValid(sourceContainer)) {
                dependencyMap.put("sourceIteration", sourceContainer.getLabel());
                dependencyMap.put("sourceContainerSequence", sourceContainer.getSequence());
                dependencyMap.put("sourceEndDate", sourceContainer.getEndDate());
            }
        } else {
            LOGGER.debug("Source item ID or team container ID not found in dependency map for dependent item: {}", dependentItem.getId());
            // If source item ID or team container ID is not found, fetch from the item directly
            if(PropertyValidator.isValid(dependencyMap.get("sourceItemId"))) {
                String sourceItemId = (String) dependencyMap.get("sourceItemId");
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getTeamContainers()) && !item.getTeamContainers().isEmpty()) {
                    List<TeamContainer> fetchedTeamContainers = item.getTeamContainers().stream()
                            .filter(Objects::nonNull)
                            .map(tc -> teamContainerMap.get(tc.getId()))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    // Under Comparator.nullsLast a null sequence ranks above every number, so max
                    // returns a team container whose container or sequence is null whenever one
                    // exists. With sequences 3, null and 5 it picks the null one. Among equal
                    // sequences Stream.max keeps the first one met.
                    Optional<TeamContainer> optionalTeamContainer = fetchedTeamContainers.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(tc -> tc.getContainer() != null ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())));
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

        // Uses the epic-linked container only when the link-type step set no target sequence, so
        // team-container data takes precedence. targetKey is the Jira key when present, otherwise
        // the TFS id.
        if (PropertyValidator.isValid(dependencyMap.get("targetKey")) && !PropertyValidator.isValid(dependencyMap.get("targetContainerSequence"))) {
            Container targetContainer = epicLinkedContainersMap.get(dependencyMap.get("targetKey").toString());
            if (PropertyValidator.isValid(targetContainer)) {
                dependencyMap.put("targetIteration", targetContainer.getLabel());
                dependencyMap.put("targetContainerSequence", targetContainer.getSequence());
                dependencyMap.put("targetEndDate", targetContainer.getEndDate());
            }
        }

        // Determine dependency type
        determineDependencyType(dependentItem, dependencyMap, itemWithDatesMap, containerMap, tenant);
    }


    /**
     * Same URL derivation as in enrichDependencyMap. The item must have a jiraFieldByKey with an
     * issuetype map, or this throws. Returns null when issuetype has no self.
     */
    private String getJiraUrl(Item item) {
        String jiraURL = null;
        Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
        if (PropertyValidator.isValid(issueType.get("self"))) {
            String issueTypeUrl = (String) issueType.get("self");
            int index = issueTypeUrl.indexOf("/rest");
            jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
            jiraURL += "/browse/" + item.getJiraKey();
        }
        return jiraURL;
    }

    /**
     * targetTeamContainerId wins over targetContainerId. Only the team-container path records the
     * end date in itemWithDatesMap.
     */
    private void enrichKendisDependency(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap, Map<String, Container> containerMap, Map<String, TeamContainer> teamContainerMap) throws Exception {
        // Enrich target team and container information using targetTeamContainerId from dependency map
        String teamContainerId = (String) dependencyMap.get("targetTeamContainerId");
        if (PropertyValidator.isValid(teamContainerId)) {
            // Get the TeamContainer object from the map
            TeamContainer teamContainer = teamContainerMap.get(teamContainerId);
            if (PropertyValidator.isValid(teamContainer)) {
                if (PropertyValidator.isValid(teamContainer.getTeam())) {
                    dependencyMap.put("targetTeam", teamContainer.getTeam().getLabel());
                    dependencyMap.put("targetTeamColor", teamContainer.getTeam().getColor());
                }
                if (PropertyValidator.isValid(teamContainer.getContainer())) {
                    dependencyMap.put("targetIteration", teamContainer.getContainer().getLabel());
                    dependencyMap.put("targetContainerSequence", teamContainer.getContainer().getSequence());
                    dependencyMap.put("targetContainerId", teamContainer.getContainer().getId());
                    dependencyMap.put("targetEndDate", teamContainer.getContainer().getEndDate());
                    // Records the iteration end date per dependent item id, overwriting any
                    // earlier value for the same item.
                    itemWithDatesMap.put(dependentItem.getId(), teamContainer.getContainer().getEndDate());
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("targetContainerId"))) {
            Container container = containerMap.get(dependencyMap.get("targetContainerId").toString());
            if (PropertyValidator.isValid(container)) {
                dependencyMap.put("targetIteration", container.getLabel());
                dependencyMap.put("targetContainerSequence", container.getSequence());
                dependencyMap.put("targetEndDate", container.getEndDate());
            }
        }
    }

    /**
     * There are three mutually exclusive paths: the dependent item has team containers; otherwise
     * a targetContainerId is present in containerMap; otherwise only a debug log is written.
     */
    private void enrichAlmDependency(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap, Map<String, Container> containerMap, Map<String, TeamContainer> teamContainerMap) throws Exception {
        if(PropertyValidator.isValid(dependentItem) && PropertyValidator.isValid(dependentItem.getTeamContainers())) {
            String teamContainerId = (String) dependencyMap.get("targetTeamContainerId");
            if (PropertyValidator.isValid(teamContainerId)) {
                TeamContainer teamContainer = PropertyValidator.isValid(teamContainerMap) ? teamContainerMap.get(teamContainerId) : null;
                // The map entry is preferred, and the item's own list is searched only when the id
                // is missing from the map.
                if (!PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(dependentItem.getTeamContainers())) {
                    teamContainer = dependentItem.getTeamContainers().stream()
                            .filter(tc -> teamContainerId.equals(tc.getId()))
                            .findFirst()
                            .orElse(null);
                }
                if (PropertyValidator.isValid(teamContainer)) {

                    if(PropertyValidator.isValid(teamContainer.getTeam())) {
                        dependencyMap.put("targetTeam", teamContainer.getTeam().getLabel());
                        dependencyMap.put("targetTeamColor", teamContainer.getTeam().getColor());
                    }

                    if(PropertyValidator.isValid(teamContainer.getContainer())) {
                        dependencyMap.put("targetIteration", teamContainer.getContainer().getLabel());
                        dependencyMap.put("targetContainerId", teamContainer.getContainer().getId());
                        dependencyMap.put("targetContainerSequence", teamContainer.getContainer().getSequence());
                        dependencyMap.put("targetEndDate", teamContainer.getContainer().getEndDate());
                        itemWithDatesMap.put(dependentItem.getId(), teamContainer.getContainer().getEndDate());
                    }
                }
            } else {
                // No teamContainerId provided; resolve a best-effort target from containers using sequence
                // Prefer the fetched teamContainerMap; fall back to the item's own team containers
                List<TeamContainer> source = new ArrayList<>();
                if (PropertyValidator.isValid(teamContainerMap)) {
                    for (TeamContainer tcRef : dependentItem.getTeamContainers()) {
                        if (PropertyValidator.isValid(tcRef) && PropertyValidator.isValid(tcRef.getId())) {
                            TeamContainer full = teamContainerMap.get(tcRef.getId());
                            if (PropertyValidator.isValid(full)) {
                                source.add(full);
                            }
                        }
                    }
                }
                // When the map yields nothing usable, the item's own team-container references are
                // ranked instead.
                if (!PropertyValidator.isValid(source)) {
                    // Fallback: nothing resolved from the map
                    source = dependentItem.getTeamContainers();
                }
                // The container and the team are picked in separate passes with different filters.
                // The first pass drops team containers without a container, while the second ranks
                // them as a null sequence. With mixed data the team may therefore come from a
                // different team container than the iteration.
                Optional<Container> optionalContainer = source.stream()
                        .map(TeamContainer::getContainer)
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(Container::getSequence, Comparator.nullsLast(Comparator.naturalOrder())));
                Optional<Team> optionalTeam = source.stream()
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(tc -> (tc != null && tc.getContainer() != null) ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(TeamContainer::getTeam);

                if(optionalTeam.isPresent()) {
                    Team team = optionalTeam.get();
                    dependencyMap.put("targetTeam", team.getLabel());
                    dependencyMap.put("targetTeamColor", team.getColor());
                }
                if(optionalContainer.isPresent()) {
                    Container container = optionalContainer.get();
                    itemWithDatesMap.put(dependentItem.getId(), container.getEndDate());
                    dependencyMap.put("targetIteration", container.getLabel());
                    dependencyMap.put("targetContainerSequence", container.getSequence());
                    dependencyMap.put("targetEndDate", container.getEndDate());
                }
            }
        } else if(PropertyValidator.isValid(dependentItem) && PropertyValidator.isValid(dependencyMap.get("targetContainerId"))
                && containerMap.containsKey(dependencyMap.get("targetContainerId").toString())) {
            Container container = containerMap.get(dependencyMap.get("targetContainerId").toString());
            dependencyMap.put("targetIteration", container.getLabel());
            dependencyMap.put("targetContainerSequence", container.getSequence());
            dependencyMap.put("targetEndDate", container.getEndDate());
        } else if(PropertyValidator.isValid(dependentItem)) {
            LOGGER.debug("Could not find teamContainer for dependent item: {}", dependentItem.getId());
        }
    }

    /**
     * Tenant-scoped lookup by id. Only _id, label, sequence and endDate are projected, so every
     * other field of the returned Container is unset. Returns null for an invalid id, no match, or
     * any exception, which is logged.
     */
    private Container refreshContainerFromDatabase(String containerId, String tenant) {
        try {
            if (!PropertyValidator.isValid(containerId)) {
                return null;
            }
            
            // Fetch container directly from MongoDB
            Criteria containerCriteria = Criteria.where("_id").is(containerId).and("tenant").is(tenant);
            Query containerQuery = Query.query(containerCriteria);
            // Only fetch the fields we need
            containerQuery.fields()
                .include("_id")
                .include("label")
                .include("sequence")
                .include("endDate");
                
            return mongoTemplate.findOne(containerQuery, Container.class);
        } catch (Exception e) {
            LOGGER.error("Error refreshing container from database - ID: {}", containerId, e);
            return null;
        }
    }

    /**
     * Never returns null: both entries are "Unknown" when the status or its title is missing. When
     * the title is present, the category is copied as is and may be null.
     */
    private Map<String, String> getSafeStatusInfo(Item item) {
        Map<String, String> statusInfo = new HashMap<>();
        if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null) {
            statusInfo.put("title", item.getStatus().getTitle());
            statusInfo.put("category", item.getStatus().getCategory());
        } else {
            LOGGER.debug("Status is not loaded for item: {}", item.getId());
            statusInfo.put("title", "Unknown");
            statusInfo.put("category", "Unknown");
        }
        return statusInfo;
    }

    /**
     * Returns label, colour, sequence and end date of the team container with the highest
     * sequence. Returns null when the item has no team containers, the map is missing, or nothing
     * resolves with both a team and a container.
     */
    private Map<String, Object> getSafeTeamContainerInfo(Item item, Map<String, TeamContainer> teamContainerMap) {
        if (PropertyValidator.isValid(item.getTeamContainers()) && !item.getTeamContainers().isEmpty()) {
            TeamContainer firstTeamContainer = item.getTeamContainers().get(0);
            // Only the first entry decides whether the item's team containers are fully loaded.
            // When it is, every entry is re-read through teamContainerMap, which must then be
            // non-null, and the result is an empty map if none resolve.
            if (firstTeamContainer.getTeam() != null && firstTeamContainer.getContainer() != null) {
                // Get team container with highest sequence
                List<TeamContainer> fetchedTeamContainers = item.getTeamContainers().stream()
                        .filter(Objects::nonNull)
                        .map(tc -> teamContainerMap.get(tc.getId()))
                        .filter(Objects::nonNull).collect(Collectors.toList());

                // Both passes use the same comparator over the same list, and Stream.max keeps the
                // first of equal elements, so the team and the container come from the same team
                // container.
                Optional<Team> optionalTeam = fetchedTeamContainers.stream()
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(tc -> tc.getContainer() != null ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(TeamContainer::getTeam);
                Optional<Container> optionalContainer = fetchedTeamContainers.stream()
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(tc -> tc.getContainer() != null ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(TeamContainer::getContainer);

                Map<String, Object> teamContainerInfo = new HashMap<>();

                if (optionalTeam.isPresent()) {
                    Team team = optionalTeam.get();
                    teamContainerInfo.put("teamLabel", team.getLabel());
                    teamContainerInfo.put("teamColor", team.getColor());
                }
                if (optionalContainer.isPresent()) {
                    Container container = optionalContainer.get();
                    teamContainerInfo.put("containerLabel", container.getLabel());
                    teamContainerInfo.put("containerSequence", container.getSequence());
                    teamContainerInfo.put("containerEndDate", container.getEndDate());
                }

                return teamContainerInfo;
            }
            // Fallback: try to resolve TeamContainers from the provided map
            if (!PropertyValidator.isValid(teamContainerMap)) {
                LOGGER.debug("TeamContainers are not fully loaded and teamContainerMap is unavailable for item: {}", item.getId());
                return null;
            }
            List<TeamContainer> resolved = new ArrayList<>();
            for (TeamContainer tcRef : item.getTeamContainers()) {
                if (PropertyValidator.isValid(tcRef) && PropertyValidator.isValid(tcRef.getId())) {
                    TeamContainer full = teamContainerMap.get(tcRef.getId());
                    if (PropertyValidator.isValid(full) && PropertyValidator.isValid(full.getTeam()) && PropertyValidator.isValid(full.getContainer())) {
                        resolved.add(full);
                    }
                }
            }
            if (!PropertyValidator.isValid(resolved)) {
                LOGGER.debug("Could not resolve TeamContainers from map for item: {}", item.getId());
                return null;
            }
            TeamContainer best = resolved.stream()
                    .filter(Objects::nonNull)
                    .max(Comparator.comparing(tc -> (tc != null && tc.getContainer() != null) ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                    .orElse(null);
            if (!PropertyValidator.isValid(best)) {
                return null;
            }
            Map<String, Object> info = new HashMap<>();
            if (PropertyValidator.isValid(best.getTeam())) {
                info.put("teamLabel", best.getTeam().getLabel());
                info.put("teamColor", best.getTeam().getColor());
            }
            if (PropertyValidator.isValid(best.getContainer())) {
                info.put("containerLabel", best.getContainer().getLabel());
                info.put("containerSequence", best.getContainer().getSequence());
                info.put("containerEndDate", best.getContainer().getEndDate());
            }
            return info;
        }
        return null;
    }

    /**
     * Orders two sequences with null before any number. This is the reverse of the nullsLast
     * pickers elsewhere in this class, so a null sequence counts as lowest here but as highest
     * there.
     */
    private int compareContainerSequences(Double sequence1, Double sequence2) {
        if (sequence1 == null && sequence2 == null) {
            return 0;
        }
        if (sequence1 == null) {
            return -1;
        }
        if (sequence2 == null) {
            return 1;
        }

        try {
            // Convert to BigDecimal for precise comparison
            BigDecimal seq1 = new BigDecimal(sequence1.toString());
            BigDecimal seq2 = new BigDecimal(sequence2.toString());
            return seq1.compareTo(seq2);
        } catch (Exception e) {
            LOGGER.error("Error comparing sequences: {} and {}", sequence1, sequence2, e);
            return Double.compare(sequence1, sequence2);
        }
    }
}
