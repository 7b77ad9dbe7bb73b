package com.bradevan.safe.service;
import com.bradevan.safe.dto.DependenciesNetworkDataDTO;
import com.bradevan.safe.dto.ImpedimentDTO;
import com.bradevan.safe.dto.MilestonesDataDTO;
import com.bradevan.safe.dto.ObjectivesDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.PlanningHealthScoreDataDTO;
import com.bradevan.safe.dto.RisksDataDTO;
import com.bradevan.safe.dto.SprintStatsDTO;
import com.bradevan.safe.dto.TeamStatsDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import com.bradevan.safe.dto.VelocityProjectionsDataDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private org.springframework.data.mongodb.core.MongoTemplate mongoTemplate;

    @Autowired
    private ObjectiveService objectiveService;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private AzureDevOpsExtensionService azureDevOpsExtensionService;

    @Autowired
    private CustomRepositoryImpl customRepositoryImpl;

    @Autowired
    private ConfidenceVoteSurveyService confidenceVoteSurveyService;

    /**
     * Builds the analytics stats for one session board. Returns null when the board or its session
     * is missing, or when any step throws. The caller's security context must carry a SecureUser
     * principal, because the tenant is read from it. The end-of-increment extras run only for that
     * report type.
     */
    private PIBoardStatsDTO collectBoardStats(String boardId, AIAnalyticsReport.ReportType reportType) throws Exception {
        long methodStartTime = System.currentTimeMillis();
        LOGGER.debug("Starting collectBoardStats for board: {}", boardId);

        try {
            long stepStartTime = System.currentTimeMillis();
            SessionBoard sessionBoard = sessionBoardRepository.findById(boardId);
            if (sessionBoard == null) {
                LOGGER.error("Session board not found: {}", boardId);
                return null;
            }

            Session session = sessionBoard.getSession();
            if (session == null) {
                LOGGER.error("Session not found for board: {}", boardId);
                return null;
            }
            LOGGER.debug("Step [Load SessionBoard and Session]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            // 2. Initialize DTO
            stepStartTime = System.currentTimeMillis();
            PIBoardStatsDTO stats = new PIBoardStatsDTO();
            stats.setBoardId(boardId);
            stats.setBoardTitle(session.getTitle());
            stats.setSessionId(session.getId());
            stats.setBoardState(sessionBoard.getState() != null ? sessionBoard.getState().getTitle() : "Unknown");


            // Calculate date range from containers (sprints)
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (PropertyValidator.isValid(sessionBoard.getContainers())) {
                Date startDate = null;
                Date endDate = null;
                int containerCount = sessionBoard.getContainers().size();
                LOGGER.debug("Processing {} containers for date calculation", containerCount);

                for (Container container : sessionBoard.getContainers()) {
                    if (container == null) continue;  // Guard against null containers

                    Date cStart = container.getStartDate();
                    Date cEnd = container.getEndDate();

                    if (cStart != null) {
                        // The board spans the earliest container start to the latest container
                        // end. Containers with null dates do not narrow the range, and a board
                        // with no dated containers leaves both dates unset.
                        if (startDate == null || cStart.before(startDate)) {
                            startDate = cStart;
                        }
                    }
                    if (cEnd != null) {
                        if (endDate == null || cEnd.after(endDate)) {
                            endDate = cEnd;
                        }
                    }
                }

                LOGGER.debug("Date range calculated: start={}, end={}", startDate, endDate);

                if (startDate != null) {
                    stats.setStartDate(sdf.format(startDate));
                }
                if (endDate != null) {
                    stats.setEndDate(sdf.format(endDate));
                    long diffMs = endDate.getTime() - System.currentTimeMillis();
                    // toDays truncates, so an end 2.5 days ahead gives 2. An end already passed
                    // gives a negative value, clamped to 0.
                    stats.setDaysRemaining(Math.max(0, (int) TimeUnit.MILLISECONDS.toDays(diffMs)));
                }
            }
            LOGGER.debug("Step [Calculate Dates]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            stepStartTime = System.currentTimeMillis();
            // 3. Query non-archived items for this board using session board ID
            LOGGER.debug("Building item query for boardId: {}", boardId);

            Query itemQuery = new Query();

            // Try to convert boardId to ObjectId for MongoDB reference field query
            try {
                // The ObjectId constructor throws for strings that are not valid ObjectId hex. A
                // DBRef match on "sessionBoards.$id" is tried first, and a plain string field
                // match is the fallback.
                org.bson.types.ObjectId objectId = new org.bson.types.ObjectId(boardId);
                itemQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria
                        .where("sessionBoards.$id").is(objectId));
                LOGGER.debug("Using ObjectId query for boardId");
            } catch (Exception e) {
                // If boardId is not a valid ObjectId, try querying by string
                LOGGER.debug("Could not create ObjectId for boardId: {}, trying string match", boardId);
                itemQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria
                        .where("sessionBoards.id").is(boardId));
            }

            itemQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria
                    .where("archive").is(false));

            long queryStartTime = System.currentTimeMillis();
            List<Item> items = mongoTemplate.find(itemQuery, Item.class);
            LOGGER.debug("MongoDB query executed in {}ms", System.currentTimeMillis() - queryStartTime);
            LOGGER.debug("Step [Query Items]: {}ms (found {} items)",
                    System.currentTimeMillis() - stepStartTime, items.size());

            // 4. Calculate metrics - separate features and stories
            // Initialize collections for team containers and session boards
            Set<String> teamContainerIds = new HashSet<>();
            Set<String> sessionBoardIds = new HashSet<>();

            // Extract tenant from security context
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            // String.valueOf turns a missing tenant entry into the text "null" rather than a null
            // reference.
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            LOGGER.debug("Tenant: {}", tenant);

            // Collect all items map for later use
            Map<String, Item> allItemsMap = getAllItemsMap(items, tenant, teamContainerIds, sessionBoardIds);

            // 5. Query objectives and link items to objectives
            stepStartTime = System.currentTimeMillis();
            // First pass: Collect all item links and build item-to-objective mapping
            LOGGER.debug("Starting objectives processing for sessionId: {}", session.getId());

            Set<BaseItemLink> objectiveAndOkrBaseItemLinks = new HashSet<>();
            Map<String, Set<String>> itemWithObjectivesMap = new HashMap<>();
            Map<String, BaseItem> objectivesMap = new HashMap<>();
            String requestId = java.util.UUID.randomUUID().toString();

            long loadObjectivesStartTime = System.currentTimeMillis();
            Map<String, Object> objectiveGroupsMap = objectiveService.loadObjectivesListBySessionId(session.getId(),
                    requestId, sessionBoard.getId());
            LOGGER.debug("Loaded objectives in {}ms", System.currentTimeMillis() - loadObjectivesStartTime);
            if (null != objectiveGroupsMap && !objectiveGroupsMap.isEmpty()) {
                List<BaseItem> objectiveGroups = (List<BaseItem>) objectiveGroupsMap.get("objectiveGroups");
                LOGGER.debug("Processing {} objective groups",
                        objectiveGroups != null ? objectiveGroups.size() : 0);
                // totalObjectives counts every occurrence within the groups, while objectivesMap
                // keeps one entry per id. An objective listed in two groups adds 2 here but 1 to
                // the map.
                int totalObjectives = 0;
                if (PropertyValidator.isValid(objectiveGroups)) {
                    for (BaseItem objectiveGroup : objectiveGroups) {

                        if (PropertyValidator.isValid(objectiveGroup.getBaseItemList())) {
                            for (BaseItem baseItem : objectiveGroup.getBaseItemList()) {
                                // A base item with a null type throws here. The outer catch then
                                // returns null for the whole report.
                                if (baseItem.getType().startsWith("Objective")) {
                                    objectivesMap.put(baseItem.getId(), baseItem);
                                    totalObjectives++;
                                }
                            }

                            // This rescans every objective collected so far, once per group. The
                            // set keeps each link only once, so repeated passes add nothing new.
                            for (BaseItem objective : objectivesMap.values()) {
                                if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                                    for (BaseItemLink link : objective.getBaseItemLinks()) {
                                        if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
                                            objectiveAndOkrBaseItemLinks.add(link);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                LOGGER.debug("Found {} objectives with {} links",
                        totalObjectives, objectiveAndOkrBaseItemLinks.size());

                // Second pass: Map item to all its related objectives
                long fetchLinkedItemsStartTime = System.currentTimeMillis();
                HashMap<String, Object> activeBoardItemsMap = objectiveService.fetchLinkedItems(null, new ArrayList<>(objectiveAndOkrBaseItemLinks));
                LOGGER.debug("Fetched linked items in {}ms", System.currentTimeMillis() - fetchLinkedItemsStartTime);
                if (PropertyValidator.isValid(activeBoardItemsMap)) {
                    List<Item> objectiveItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
                    LOGGER.debug("Found {} linked items for objectives",
                            objectiveItems != null ? objectiveItems.size() : 0);
                    if (PropertyValidator.isValid(objectiveItems)) {
                        long itemsMapStartTime = System.currentTimeMillis();
                        // Collectors.toMap throws IllegalStateException on a duplicate item id.
                        // The outer catch then turns the whole report into null.
                        Map<String, Item> itemsMap = objectiveItems.stream().collect(
                                Collectors.toMap(BaseEntity::getId, Function.identity()));
                        LOGGER.debug("Built items map in {}ms", System.currentTimeMillis() - itemsMapStartTime);

                        long linkItemsStartTime = System.currentTimeMillis();
                        for (BaseItem baseItem : objectivesMap.values()) {
                            if (baseItem.getType().startsWith("Objective")) {
                                List<Item> linkedItems = new ArrayList<>();
                                if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                                    for (BaseItemLink link : baseItem.getBaseItemLinks()) {
                                        if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
                                            String itemId = link.getItemId();
                                            Item item = itemsMap.get(itemId);
                                            if (PropertyValidator.isValid(item)) {
                                                linkedItems.add(item);

                                                // This builds item id → ids of every objective
                                                // linking to it. An item linked by two objectives
                                                // ends up with both ids.
                                                Set<String> objectiveIds = itemWithObjectivesMap.getOrDefault(itemId, new HashSet<>());
                                                objectiveIds.add(baseItem.getId());
                                                itemWithObjectivesMap.put(itemId, objectiveIds);
                                            }
                                        }
                                    }
                                }
                                baseItem.setLinkedItems(linkedItems);
                            }
                        }

                        LOGGER.debug("Linked items to objectives in {}ms ({} items mapped to objectives)",
                                System.currentTimeMillis() - linkItemsStartTime, itemWithObjectivesMap.size());
                    }
                }

                stats.setTotalObjectives(totalObjectives);
                LOGGER.debug("Found {} objectives for board {}", totalObjectives, boardId);
            }
            LOGGER.debug("Step [Process Objectives]: {}ms ({} objectives)",
                    System.currentTimeMillis() - stepStartTime, stats.getTotalObjectives());

            stepStartTime = System.currentTimeMillis();
            Map<String, TeamContainer> teamContainerMap = azureDevOpsExtensionService.fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);

            // This re-keys team containers by their container id, so the highest-sequence
            // container found later can be mapped back to a team. If two team containers share one
            // container, the last one iterated wins.
            Map<String, TeamContainer> containerTeamContainerMap = new HashMap<>();
            for (Map.Entry<String, TeamContainer> entrySet : teamContainerMap.entrySet()) {
                Container container = entrySet.getValue().getContainer();
                if (PropertyValidator.isValid(container)) {
                    containerTeamContainerMap.put(container.getId(), entrySet.getValue());
                }
            }
            LOGGER.debug("Step [Fetch Team Containers]: {}ms ({} team containers)",
                    System.currentTimeMillis() - stepStartTime, teamContainerMap.size());

            LOGGER.debug("Found {} items for board {}", items.size(), boardId);

            // Separate features and stories
            stepStartTime = System.currentTimeMillis();
            LOGGER.debug("Separating {} items into features and stories", items.size());
            List<Item> features = new ArrayList<>();
            List<Item> stories = new ArrayList<>();
            Set<String> itemLinkIds = new HashSet<>();
            Set<String> itemJiraDependenciesIds = new HashSet<>();
            // Buckets are dropped only when the session has buckets disabled. A dropped bucket
            // also contributes no link or dependency ids.
            for (Item item : items) {
                // Filter out buckets if bucket is disabled
                if (!session.getBucketEnabled()) {
                    boolean isBucket = isItemBucket(item, allItemsMap);
                    if (isBucket) {
                        continue;
                    }
                }

                if (PropertyValidator.isValid(item.getItemLinks())) {
                    item.getItemLinks().forEach(link -> itemLinkIds.add(link.getId()));
                }

                if (PropertyValidator.isValid(item.getJiraDependencies())) {
                    item.getJiraDependencies().forEach(link -> itemJiraDependenciesIds.add(link.getId()));
                }

                // Only the type "feature" (any case) is a feature, and every other type is a
                // story. Untyped items are features when parentless and stories otherwise.
                if (item.getType() != null) {
                    String itemType = item.getType();
                    if ("feature".equalsIgnoreCase(itemType)) {
                        features.add(item);
                    } else {
                        stories.add(item);
                    }
                } else {
                    if (item.getParent() == null) {
                        features.add(item);
                    } else {
                        stories.add(item);
                    }
                }
            }
            LOGGER.debug("Found {} item link IDs and {} Jira dependency IDs", itemLinkIds.size(), itemJiraDependenciesIds.size());
            LOGGER.debug("Step [Separate Features and Stories]: {}ms ({} features, {} stories)",
                    System.currentTimeMillis() - stepStartTime, features.size(), stories.size());

            // Feature metrics
            stepStartTime = System.currentTimeMillis();
            LOGGER.debug("Calculating feature statistics for {} features", features.size());
            stats.setTotalFeatures(features.size());
            int featuresToDo = 0;
            int featuresInProgress = 0;
            int featuresDone = 0;
            int unplannedFeatures = 0;
            for (Item feature : features) {
                String category = getStatusCategory(feature);
                // Items whose status category is none of the three still count toward the total,
                // which lowers the completion percentage.
                if ("ToDo".equals(category)) featuresToDo++;
                else if ("InProgress".equals(category)) featuresInProgress++;
                else if ("Done".equals(category)) featuresDone++;
                if (!isItemPlanned(feature)) unplannedFeatures++;
            }
            stats.setUnplannedFeatures(unplannedFeatures);
            if (stats.getTotalFeatures() > 0) {
                // This is a percentage rounded to two decimals. For example, 1 done of 3 gives
                // 33.333…, then 3333.33 rounded to 3333, then 33.33.
                stats.setFeatureCompletionPercentage(
                        Math.round(((double) featuresDone / stats.getTotalFeatures() * 100) * 100.0) / 100.0);
            }
            LOGGER.debug("Feature stats: ToDo={}, InProgress={}, Done={}, Unplanned={}, Completion={}%",
                    featuresToDo, featuresInProgress, featuresDone, unplannedFeatures,
                    stats.getFeatureCompletionPercentage());
            LOGGER.debug("Step [Calculate Feature Statistics]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            // Story metrics
            stepStartTime = System.currentTimeMillis();
            LOGGER.debug("Calculating story statistics for {} stories", stories.size());
            stats.setTotalStories(stories.size());
            int storiesToDo = 0;
            int storiesInProgress = 0;
            int storiesDone = 0;
            double spToDo = 0;
            double spInProgress = 0;
            double spDone = 0;
            for (Item story : stories) {
                String category = getStatusCategory(story);
                // Stories without story points count as 0 points but still count in the story
                // totals.
                double sp = story.getStoryPoints() != null ? story.getStoryPoints() : 0;
                if ("ToDo".equals(category)) {
                    storiesToDo++;
                    spToDo += sp;
                } else if ("InProgress".equals(category)) {
                    storiesInProgress++;
                    spInProgress += sp;
                } else if ("Done".equals(category)) {
                    storiesDone++;
                    spDone += sp;
                }
            }
            if (stats.getTotalStories() > 0) {
                stats.setStoryCompletionPercentage(
                        Math.round(((double) storiesDone / stats.getTotalStories() * 100) * 100.0) / 100.0);
            }
            LOGGER.debug("Story stats: ToDo={} ({} SP), InProgress={} ({} SP), Done={} ({} SP), Completion={}%",
                    storiesToDo, spToDo, storiesInProgress, spInProgress, storiesDone, spDone,
                    stats.getStoryCompletionPercentage());
            LOGGER.debug("Step [Calculate Story Statistics]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            // Story points
            stepStartTime = System.currentTimeMillis();
            // Only stories in the three known categories contribute points, so stories with
            // another category add nothing here.
            stats.setTotalStoryPoints(Math.round((spToDo + spInProgress + spDone) * 100.0) / 100.0);
            if (stats.getTotalStoryPoints() > 0) {
                stats.setStoryPointsCompletionPercentage(
                        Math.round((spDone / stats.getTotalStoryPoints() * 100) * 100.0) / 100.0);
            }
            LOGGER.debug("Step [Calculate Story Points]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            // 7. Get sprint information
            stepStartTime = System.currentTimeMillis();
            List<Container> sprints = sessionBoard.getContainers();
            if (sprints != null) {
                // totalSprints includes null entries, while sprintStats skips them, so the two
                // counts can differ. The same holds for teams below.
                stats.setTotalSprints(sprints.size());
                List<SprintStatsDTO> sprintStatsList = new ArrayList<>();
                for (Container sprint : sprints) {
                    if (sprint == null) continue;  // Guard against null containers

                    SprintStatsDTO sprintStats = new SprintStatsDTO();
                    sprintStats.setSprintId(sprint.getId());
                    sprintStats.setSprintTitle(sprint.getTitle());
                    if (sprint.getStartDate() != null) sprintStats.setStartDate(sdf.format(sprint.getStartDate()));
                    if (sprint.getEndDate() != null) sprintStats.setEndDate(sdf.format(sprint.getEndDate()));

                    sprintStats.setIPSprint(sprint.getIsIPSprint() != null && sprint.getIsIPSprint());
                    Date now = new Date();
                    // A sprint is active only while now is strictly between its start and end. A
                    // sprint missing either date is never active.
                    if (sprint.getStartDate() != null && sprint.getEndDate() != null &&
                            now.after(sprint.getStartDate()) && now.before(sprint.getEndDate())) {
                        sprintStats.setActive(true);
                    }
                    sprintStatsList.add(sprintStats);
                }
                stats.setSprintStats(sprintStatsList);
            }
            LOGGER.debug("Step [Process Sprints]: {}ms ({} sprints)",
                    System.currentTimeMillis() - stepStartTime, stats.getTotalSprints());

            // 8. Get team information
            stepStartTime = System.currentTimeMillis();
            List<Team> teams = sessionBoard.getTeams();
            if (teams != null) {
                stats.setTotalTeams(teams.size());
                List<TeamStatsDTO> teamStatsList = new ArrayList<>();
                for (Team team : teams) {
                    if (team == null) continue;  // Guard against null teams

                    TeamStatsDTO teamStats = new TeamStatsDTO();
                    teamStats.setTeamId(team.getId());
                    teamStats.setTeamName(team.getTitle());
                    teamStats.setTeamColor(team.getColor());
                    teamStatsList.add(teamStats);
                }
                stats.setTeamStats(teamStatsList);
            }
            LOGGER.debug("Step [Process Teams]: {}ms ({} teams)",
                    System.currentTimeMillis() - stepStartTime, stats.getTotalTeams());

            // 9. Calculate averages
            stepStartTime = System.currentTimeMillis();
            // Average feature size divides story points by features. For example, 40 points over 8
            // features gives 5.0.
            if (stats.getTotalFeatures() > 0 && stats.getTotalStoryPoints() > 0) {
                stats.setAvgFeatureSizeInPoints(Math.round((stats.getTotalStoryPoints() / stats.getTotalFeatures()) * 100.0) / 100.0);
            }
            if (stats.getTotalFeatures() > 0 && stats.getTotalStories() > 0) {
                // For example, 10 stories over 4 features gives 2.5.
                stats.setAvgStoriesPerFeature(Math.round(((double) stats.getTotalStories() / stats.getTotalFeatures()) * 100.0) / 100.0);
            }
            LOGGER.debug("Step [Calculate Averages]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            // Item Links
            stepStartTime = System.currentTimeMillis();
            LOGGER.debug("Fetching {} item links from repository", itemLinkIds.size());
            long fetchItemLinksStartTime = System.currentTimeMillis();
            List<ItemLink> itemLinks = itemLinkRepository.findByIdIn(new ArrayList<>(itemLinkIds));
            LOGGER.debug("Fetched {} item links in {}ms", itemLinks.size(),
                    System.currentTimeMillis() - fetchItemLinksStartTime);

            Set<String> almDependencyIds = new HashSet<>();
            int crossTeamDependencies = 0;
            Map<String, Set<String>> objectiveWithObjectiveDependenciesMap = new HashMap<>();
            Map<String, Set<String>> objToObjDependenciesKeysMap = new HashMap<>();

            LOGGER.debug("Processing {} item links for dependencies", itemLinks.size());
            long processItemLinksStartTime = System.currentTimeMillis();
            // A copy of the team container map is used for lookups inside the link loop.
            Map<String, TeamContainer> teamContainerLookup = new HashMap<>(teamContainerMap);

            int completedDependencies = 0, openDependencies = 0;

            for (ItemLink itemLink : itemLinks) {
                String almLinkId = itemLink.getAlmLinkId();
                if (PropertyValidator.isValid(almLinkId)) {
                    almDependencyIds.add(almLinkId);
                }

                // Cross-team dependencies
                String sourceTeamContainerId = itemLink.getSourceTeamContainerId();
                String targetTeamContainerId = itemLink.getTargetTeamContainerId();
                boolean isValidSourceTeamContainerId = PropertyValidator.isValid(sourceTeamContainerId);
                boolean isValidTargetTeamContainerId = PropertyValidator.isValid(targetTeamContainerId);
                // A link is cross-team only when its two team container ids differ and the teams
                // behind them also differ, both compared case-insensitively. Two containers of the
                // same team do not count. Links whose containers were not fetched are ignored
                // here.
                if (isValidSourceTeamContainerId && isValidTargetTeamContainerId && !sourceTeamContainerId.equalsIgnoreCase(targetTeamContainerId)) {
                    TeamContainer sourceTeamContainer = teamContainerLookup.get(sourceTeamContainerId);
                    TeamContainer targetTeamContainer = teamContainerLookup.get(targetTeamContainerId);
                    boolean isValidSourceTeamContainer = PropertyValidator.isValid(sourceTeamContainer);
                    boolean isValidTargetTeamContainer = PropertyValidator.isValid(targetTeamContainer);
                    if (isValidSourceTeamContainer && isValidTargetTeamContainer) {
                        Team sourceTeam = sourceTeamContainer.getTeam();
                        Team targetTeam = targetTeamContainer.getTeam();
                        if (sourceTeam != null && targetTeam != null && !sourceTeam.getId().equalsIgnoreCase(targetTeam.getId())) {
                            crossTeamDependencies++;
                        }
                    }
                }

                String sourceItemId = itemLink.getSourceItemId();
                String targetItemId = itemLink.getTargetItemId();
                boolean isValidSourceItemId = PropertyValidator.isValid(sourceItemId);
                boolean isValidTargetItemId = PropertyValidator.isValid(targetItemId);
                if (isValidSourceItemId && isValidTargetItemId) {
                    Item sourceItem = allItemsMap.get(sourceItemId);
                    Item targetItem = allItemsMap.get(targetItemId);
                    boolean isValidSourceItem = PropertyValidator.isValid(sourceItem);
                    boolean isValidTargetItem = PropertyValidator.isValid(targetItem);
                    if (isValidSourceItem && isValidTargetItem) {
                        // The objective-to-objective map is filled from both item links here and
                        // Jira dependencies below, so both feed objToObjDependenciesKeysMap.
                        populateObjectiveToObjectiveDependencies(itemWithObjectivesMap, sourceItem, targetItem, objectivesMap, objectiveWithObjectiveDependenciesMap, objToObjDependenciesKeysMap);
                    }
                }

                // A link with no workflow status is counted as open. Only the category "Done" (any
                // case) counts as completed.
                if (PropertyValidator.isValid(itemLink.getWfStatus())) {
                    if (itemLink.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
                        completedDependencies++;
                    } else {
                        openDependencies++;
                    }
                } else {
                    openDependencies++;
                }
            }
            LOGGER.debug("Processed item links in {}ms ({} cross-team dependencies, {} ALM dependency IDs)",
                    System.currentTimeMillis() - processItemLinksStartTime, crossTeamDependencies, almDependencyIds.size());

            // Jira dependencies
            LOGGER.debug("Fetching {} Jira dependencies from repository", itemJiraDependenciesIds.size());
            long fetchJiraDepsStartTime = System.currentTimeMillis();
            List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByIdIn(new ArrayList<>(itemJiraDependenciesIds));
            LOGGER.debug("Fetched {} Jira dependencies in {}ms", itemJiraDependencies.size(),
                    System.currentTimeMillis() - fetchJiraDepsStartTime);

            List<ItemJiraDependency> filteredJiraDependencies = new ArrayList<>();
            Set<ItemJiraDependency> filteredJiraDependenciesSet = new HashSet<>();
            LOGGER.debug("Filtering {} Jira dependencies", itemJiraDependencies.size());

            // Count occurrences of each jiraDependencyId
            Map<String, Integer> jiraDependencyIdCount = new HashMap<>();
            for (ItemJiraDependency dep : itemJiraDependencies) {
                String jiraDependencyId = dep.getJiraDependencyId();
                // A TFS dependency without an id gets one calculated here. The id is set on the
                // object so the filtering loop below reads the same value. It must run before
                // counting, or TFS pairs would never be detected as pairs.
                if (!PropertyValidator.isValid(jiraDependencyId) && (dep.getIsTFS() != null && dep.getIsTFS())) {
                    jiraDependencyId = calculateTfsDependencyId(dep);
                    dep.setJiraDependencyId(jiraDependencyId);  // Save the generated ID
                }
                if (PropertyValidator.isValid(jiraDependencyId)) {
                    jiraDependencyIdCount.put(jiraDependencyId, jiraDependencyIdCount.getOrDefault(jiraDependencyId, 0) + 1);
                }
            }

            // Filter dependencies and build filtered list
            long filterJiraDepsStartTime = System.currentTimeMillis();
            // This lookup copy lets extractSourceItem and extractTargetItem resolve items without
            // touching allItemsMap.
            Map<String, Item> itemsLookupMap = new HashMap<>(allItemsMap);
            int notVisibleAsLinesCount = 0;

            for (ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
                String jiraDependencyId = itemJiraDependency.getJiraDependencyId();
                boolean isValidJiraDependencyId = PropertyValidator.isValid(jiraDependencyId);
                // A dependency whose id is already in almDependencyIds is a duplicate of an item
                // link or of an earlier dependency. almDependencyIds grows inside this loop, so
                // when two records share an id, only the first one that gets past the direction
                // filter is kept and later ones are skipped.
                boolean shouldSkip = isValidJiraDependencyId && almDependencyIds.contains(jiraDependencyId);

                if (!shouldSkip) {
                    // The direction filter applies only to dependencies that have a pair
                    boolean hasPair = isValidJiraDependencyId && jiraDependencyIdCount.getOrDefault(jiraDependencyId, 0) > 1;
                    if (hasPair && !shouldPassDirectionFilter(itemJiraDependency, session)) {
                        continue;
                    }
                }

                // Non-TFS dependencies are kept unless skipped. TFS dependencies obey shouldSkip
                // only when both TFS ids and the built id are valid. Otherwise they are kept even
                // if their id was already seen.
                if (!Boolean.TRUE.equals(itemJiraDependency.getIsTFS())) {
                    if (!shouldSkip) {
                        filteredJiraDependencies.add(itemJiraDependency);
                        filteredJiraDependenciesSet.add(itemJiraDependency);
                        almDependencyIds.add(jiraDependencyId);
                    }
                } else {
                    String sourceTfsId = extractTfsId(itemJiraDependency.getSourceTFSItem());
                    String targetTfsId = extractTfsId(itemJiraDependency.getTargetTFSItem());
                    if (PropertyValidator.isValid(sourceTfsId) && PropertyValidator.isValid(targetTfsId)) {
                        String tfsDependencyId = buildTfsDependencyId(sourceTfsId, targetTfsId);
                        if (PropertyValidator.isValid(tfsDependencyId)) {
                            if (!shouldSkip) {
                                filteredJiraDependencies.add(itemJiraDependency);
                                filteredJiraDependenciesSet.add(itemJiraDependency);
                                almDependencyIds.add(jiraDependencyId);
                            }
                        } else {
                            filteredJiraDependencies.add(itemJiraDependency);
                            filteredJiraDependenciesSet.add(itemJiraDependency);
                            almDependencyIds.add(jiraDependencyId);
                        }
                    } else {
                        filteredJiraDependencies.add(itemJiraDependency);
                        filteredJiraDependenciesSet.add(itemJiraDependency);
                        almDependencyIds.add(jiraDependencyId);
                    }
                }

                // Process objective-to-objective dependencies and cross-team dependencies
                // Only for dependencies that were actually added to filteredJiraDependenciesSet
                if (filteredJiraDependenciesSet.contains(itemJiraDependency)) {
                    boolean notVisibleFlag = false;
                    Item sourceItem = extractSourceItem(itemJiraDependency, itemsLookupMap);
                    Item targetItem = extractTargetItem(itemJiraDependency, itemsLookupMap);
                    boolean isValidSourceItem = PropertyValidator.isValid(sourceItem);
                    boolean isValidTargetItem = PropertyValidator.isValid(targetItem);

                    TeamContainer targetTeamContainer;

                    if (isValidSourceItem && isValidTargetItem) {
                        populateObjectiveToObjectiveDependencies(itemWithObjectivesMap, sourceItem, targetItem, objectivesMap, objectiveWithObjectiveDependenciesMap, objToObjDependenciesKeysMap);
                        List<String> sourceTeamContainerIds = extractTeamContainerIds(sourceItem, teamContainerMap);
                        List<String> targetTeamContainerIds = extractTeamContainerIds(targetItem, teamContainerMap);
                        if (PropertyValidator.isValid(sourceTeamContainerIds) && PropertyValidator.isValid(targetTeamContainerIds)) {
                            List<Container> sourceContainerObjs = extractContainers(sourceTeamContainerIds, teamContainerMap);
                            List<Container> targetContainerObjs = extractContainers(targetTeamContainerIds, teamContainerMap);
                            if (!sourceContainerObjs.isEmpty() && !targetContainerObjs.isEmpty()) {
                                // Each item is assigned to the team of its highest-sequence
                                // container, so an item spread over several sprints is attributed
                                // to its latest one.
                                Optional<String> maxSourceContainerId = sourceContainerObjs.stream().max(Comparator.comparingDouble(Container::getSequence)).map(BaseEntity::getId);
                                Optional<String> maxTargetContainerId = targetContainerObjs.stream().max(Comparator.comparingDouble(Container::getSequence)).map(BaseEntity::getId);
                                if (maxSourceContainerId.isPresent() && maxTargetContainerId.isPresent()) {
                                    TeamContainer sourceTeamContainer = containerTeamContainerMap.get(maxSourceContainerId.get());
                                    targetTeamContainer = containerTeamContainerMap.get(maxTargetContainerId.get());
                                    boolean isValidSourceTeamContainer = PropertyValidator.isValid(sourceTeamContainer);
                                    boolean isValidTargetTeamContainer = PropertyValidator.isValid(targetTeamContainer);
                                    if (isValidSourceTeamContainer && isValidTargetTeamContainer) {
                                        Team sourceTeam = sourceTeamContainer.getTeam();
                                        Team targetTeam = targetTeamContainer.getTeam();
                                        boolean isValidSourceTeam = PropertyValidator.isValid(sourceTeam);
                                        boolean isValidTargetTeam = PropertyValidator.isValid(targetTeam);
                                        if (isValidSourceTeam && isValidTargetTeam && !sourceTeam.getId().equalsIgnoreCase(targetTeam.getId())) {
                                            crossTeamDependencies++;
                                        }
                                    }
                                }
                            }
                        } else if (!PropertyValidator.isValid(sourceTeamContainerIds) && !PropertyValidator.isValid(targetTeamContainerIds)) {
                            notVisibleAsLinesCount++;
                            notVisibleFlag = true;
                        }
                    } else {
                        // When one item could not be resolved, the dependency is not visible if a
                        // resolved item has no team containers or if neither item resolved. A
                        // resolved item with team containers opposite a missing one still counts
                        // as visible.
                        boolean singlePointCriteria =
                                (isValidSourceItem && !PropertyValidator.isValid(sourceItem.getTeamContainers())) ||
                                        (isValidTargetItem && !PropertyValidator.isValid(targetItem.getTeamContainers()));

                        if (singlePointCriteria ||
                                (!isValidSourceItem && !isValidTargetItem)) {
                            notVisibleAsLinesCount++;
                            notVisibleFlag = true;
                        }
                    }

                    // Track WF status only for dependencies that are visible as lines
                    if (!notVisibleFlag) {
                        if (PropertyValidator.isValid(itemJiraDependency.getWfStatus())) {
                            if (itemJiraDependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
                                completedDependencies++;
                            } else {
                                openDependencies++;
                            }
                        } else {
                            openDependencies++;
                        }
                    }
                }
            }
            LOGGER.debug("Filtered Jira dependencies in {}ms ({} filtered from {} total)",
                    System.currentTimeMillis() - filterJiraDepsStartTime, filteredJiraDependencies.size(), itemJiraDependencies.size());

            stats.setObjToObjDependencies(objToObjDependenciesKeysMap);
            LOGGER.debug("Objective-to-objective dependencies: {} mappings", objToObjDependenciesKeysMap.size());

            int totalDependencies = 0;
            // The total is item links plus kept Jira dependencies minus those not visible as
            // lines. For example, 5 links, 4 kept dependencies and 1 not visible gives 8.
            // notVisibleAsLinesCount only grows for kept dependencies, so subtracting it only when
            // that list is non-empty loses nothing.
            if (PropertyValidator.isValid(itemLinks) || PropertyValidator.isValid(filteredJiraDependencies)) {
                if (PropertyValidator.isValid(itemLinks)) {
                    totalDependencies += itemLinks.size();
                }
                if (PropertyValidator.isValid(filteredJiraDependencies)) {
                    totalDependencies += filteredJiraDependencies.size();
                    totalDependencies -= notVisibleAsLinesCount;
                }
            }
            stats.setCrossTeamDependencies(crossTeamDependencies);
            stats.setTotalDependencies(totalDependencies);
            // Set dependency health metrics
            stats.setAtRiskDependencies(openDependencies);
            stats.setResolvedDependencies(completedDependencies);
            LOGGER.debug("Step [Process Item Links and Dependencies]: {}ms ({} total dependencies, {} cross-team)",
                    System.currentTimeMillis() - stepStartTime, totalDependencies, crossTeamDependencies);

            // 12. Query risks
            stepStartTime = System.currentTimeMillis();
            LOGGER.debug("Querying risks for board {}", boardId);
            List<Risk> risks = new ArrayList<>();
            RiskRegister riskRegister = session.getRiskRegister();
            if (riskRegister != null) {
                long queryRisksStartTime = System.currentTimeMillis();
                // Risks are fetched only when the session has a risk register. Without one, risks
                // stays empty and totalRisks keeps its default.
                risks = customRepositoryImpl.findRiskByLinkedSessionId(session.getId(), riskRegister.getId());
                LOGGER.debug("Risk query executed in {}ms", System.currentTimeMillis() - queryRisksStartTime);

                if (PropertyValidator.isValid(risks)) {
                    long totalRisks = risks.size();
                    stats.setTotalRisks((int) totalRisks);
                    LOGGER.debug("Found {} risks for board {}", totalRisks, boardId);
                } else {
                    LOGGER.debug("Found {} risks for board {}", 0, boardId);
                    // The empty list ensures processRisks and later steps never receive null when
                    // nothing matched.
                    risks = new ArrayList<>();
                }
            } else LOGGER.debug("Could not fetch risks: no risk register attached against session");

            LOGGER.debug("Processing {} risks", risks.size());
            long processRisksStartTime = System.currentTimeMillis();
            RisksDataDTO risksData = processRisks(risks, allItemsMap, riskRegister);
            LOGGER.debug("Processed risks in {}ms", System.currentTimeMillis() - processRisksStartTime);
            stats.setRisksData(risksData);
            stats.setResolvedRisks(risksData.getResolvedRiskCount());
            LOGGER.debug("Step [Process Risks]: {}ms ({} risks)",
                    System.currentTimeMillis() - stepStartTime, risksData.getTotal());

            stepStartTime = System.currentTimeMillis();
            Map<String, List<BaseItem>> objectiveGroupMap = new HashMap<>();
            // This maps objective id → every group that contains it, so an objective in two groups
            // lists both.
            if (null != objectiveGroupsMap && !objectiveGroupsMap.isEmpty()) {
                List<BaseItem> objectiveGroups = (List<BaseItem>) objectiveGroupsMap.get("objectiveGroups");

                if (PropertyValidator.isValid(objectiveGroups)) {
                    for (BaseItem objectiveGroup : objectiveGroups) {

                        if (PropertyValidator.isValid(objectiveGroup.getBaseItemList())) {
                            for (BaseItem baseItem : objectiveGroup.getBaseItemList()) {
                                if (baseItem.getType().startsWith("Objective")) {
                                    // A list is created on the first sighting of an objective, and
                                    // each later group is appended to it.
                                    if (!objectiveGroupMap.containsKey(baseItem.getId())) {
                                        objectiveGroupMap.put(baseItem.getId(), new ArrayList<>());
                                    }
                                    objectiveGroupMap.get(baseItem.getId()).add(objectiveGroup);
                                }
                            }
                        }
                    }
                }
            }

            ObjectivesDataDTO objectivesData = processObjectives(objectivesMap, objectiveGroupMap, itemWithObjectivesMap, itemLinks,
                    filteredJiraDependencies, risks, teamContainerMap, allItemsMap, session.getId());
            stats.setObjectivesData(objectivesData);
            LOGGER.debug("Step [Process Objectives Data]: {}ms ({} objectives)",
                    System.currentTimeMillis() - stepStartTime, objectivesData.getTotal());

            // 15. Process milestones data
            stepStartTime = System.currentTimeMillis();
            MilestonesDataDTO milestonesData = processMilestones(session.getId(), allItemsMap, itemLinks,
                    filteredJiraDependencies, itemWithObjectivesMap, objectivesMap);
            stats.setMilestonesData(milestonesData);
            LOGGER.debug("Step [Process Milestones]: {}ms ({} milestones)",
                    System.currentTimeMillis() - stepStartTime, milestonesData.getTotal());

            stepStartTime = System.currentTimeMillis();
            Map<String, Object> voting = new HashMap<>();
            // The average vote stays 0 when the session has no confidence vote survey.
            stats.setAvgVote(0);
            if (PropertyValidator.isValid(sessionBoard.getSession().getConfidenceVoteSurvey())) {
                // Only the first survey in the list is used. Answer counts are read back under
                // this board's id.
                voting = confidenceVoteSurveyService.getAnswersCount(
                        ((Questionnaire) sessionBoard.getSession().getConfidenceVoteSurvey().get(0)).getId(), null, sessionBoard.getId());
                stats.setAvgVote(calcVoteAvg((Map) voting.get(sessionBoard.getId())));
            }

            // 16. Process team health metrics
            List<TeamsHealthDataDTO> teamsHealthData = processTeamHealthMetrics(sessionBoard, teams, items, stories, allItemsMap,
                    itemLinks, filteredJiraDependencies, risks, teamContainerMap, voting);
            stats.setTeamsHealthData(teamsHealthData);
            LOGGER.debug("Step [Process Team Health Metrics]: {}ms ({} teams)",
                    System.currentTimeMillis() - stepStartTime, teamsHealthData != null ? teamsHealthData.size() : 0);

            stepStartTime = System.currentTimeMillis();
            // 17. Process dependency network
            DependenciesNetworkDataDTO dependenciesNetworkData = processDependencyNetwork(
                    itemLinks, filteredJiraDependencies, allItemsMap, teamContainerMap, teams);
            // Set the total count to match dependency health total
            dependenciesNetworkData.setTotalCount(stats.getTotalDependencies());
            stats.setDependenciesNetworkData(dependenciesNetworkData);
            LOGGER.debug("Step [Process Dependency Network]: {}ms ({} dependencies, {} bottlenecks)",
                    System.currentTimeMillis() - stepStartTime, dependenciesNetworkData.getTotalCount(),
                    dependenciesNetworkData.getBottleneckTeams() != null ? dependenciesNetworkData.getBottleneckTeams().size() : 0);

            stepStartTime = System.currentTimeMillis();
            // 18. Process planning health score
            PlanningHealthScoreDataDTO planningHealthScoreData = processPlanningHealthScore(sessionBoard,
                    teamsHealthData, risksData, dependenciesNetworkData, risks, allItemsMap);
            stats.setPlanningHealthScoreData(planningHealthScoreData);
            LOGGER.debug("Step [Process Planning Health Score]: {}ms (score: {})",
                    System.currentTimeMillis() - stepStartTime, planningHealthScoreData.getScore());

            stepStartTime = System.currentTimeMillis();
            // 19. Process velocity projections
            VelocityProjectionsDataDTO velocityProjectionsData = processVelocityProjections(
                    sessionBoard, items, allItemsMap);
            stats.setVelocityProjectionsData(velocityProjectionsData);
            LOGGER.debug("Step [Process Velocity Projections]: {}ms (projected: {} SP/sprint)",
                    System.currentTimeMillis() - stepStartTime, velocityProjectionsData.getProjectedVelocity());

            // 20. Calculate metrics
            stepStartTime = System.currentTimeMillis();
            // The feature-to-stories map is built from all queried items, not the bucket-filtered
            // lists. It must exist before capacity, team stats and capability outcomes use it.
            Map<String, List<Item>> featureToStoriesMap = buildFeatureToStoriesMap(items);
            LOGGER.debug("Step [Build Feature-to-Stories Map]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            stepStartTime = System.currentTimeMillis();
            calculateCapacityUtilization(stats, sessionBoard, items, teams, teamContainerMap, featureToStoriesMap);
            LOGGER.debug("Step [Calculate Capacity Utilization]: {}ms (utilization: {}%)",
                    System.currentTimeMillis() - stepStartTime, stats.getCapacityUtilization());

            stepStartTime = System.currentTimeMillis();
            populateTeamStatsDTO(stats, sessionBoard, items, teams, teamContainerMap, featureToStoriesMap);
            LOGGER.debug("Step [Populate Team Stats]: {}ms",
                    System.currentTimeMillis() - stepStartTime);

            stepStartTime = System.currentTimeMillis();
            calculateScopeVolatility(stats, items);
            LOGGER.debug("Step [Calculate Scope Volatility]: {}ms (volatility: {}%)",
                    System.currentTimeMillis() - stepStartTime, stats.getScopeVolatility());

            // Scope changes, confidence retrospective, impediments, capability outcomes and value
            // data are computed only for end-of-increment reports.
            if (reportType.equals(AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT)) {
                stepStartTime = System.currentTimeMillis();
                calculateScopeChanges(stats, sessionBoard, sessionBoard.getTeams(), teamContainerMap);
                LOGGER.debug("Step [Calculate Scope Changes & Team State]: {}ms",
                        System.currentTimeMillis() - stepStartTime);

                stepStartTime = System.currentTimeMillis();
                Map<String, Map<String, Double>> confidenceRetrospective = calculateConfidenceRetrospective(sessionBoard, tenant);
                stats.setConfidenceRetrospective(confidenceRetrospective);
                LOGGER.debug("Step [Calculate Confidence Retrospective]: {}ms ({} PIs)",
                        System.currentTimeMillis() - stepStartTime,
                        confidenceRetrospective.size());

                stepStartTime = System.currentTimeMillis();
                ImpedimentDTO impedimentData = processImpedimentMetrics(session.getId(), sessionBoard.getTeams(),
                        sessionBoard.getContainers());
                stats.setImpedimentData(impedimentData);
                LOGGER.debug("Step [Process Impediment Metrics]: {}ms",
                        System.currentTimeMillis() - stepStartTime);

                stepStartTime = System.currentTimeMillis();
                // 21. Generate capability outcomes data
                List<Map<String, Object>> capabilityOutcomesData =
                        generateCapabilityOutcomesData(features, featureToStoriesMap, itemWithObjectivesMap, objectivesMap, teamContainerMap);

                // Skip features with capability ID (parent ID) and create feature data for features without capability
                if (PropertyValidator.isValid(features)) {
                    List<Map<String, Object>> ungroupedFeatureDataList = new ArrayList<>();
                    for (Item feature : features) {
                        if (feature == null || feature.getId() == null) continue;

                        // Check if feature has a capability ID (parent ID)
                        String capabilityId = null;

                        // Check tfsFieldByKey for ParentId
                        Map<String, Object> tfsFieldByKey = feature.getTfsFieldByKey();
                        if (tfsFieldByKey != null) {
                            Object parentIdObj = tfsFieldByKey.get("ParentId");
                            if (parentIdObj != null) {
                                capabilityId = parentIdObj.toString();
                            }
                        }

                        // If not found in TFS, check jiraFieldByKey
                        if (capabilityId == null) {
                            Map<String, Object> jiraFieldByKey = feature.getJiraFieldByKey();
                            if (jiraFieldByKey != null) {
                                Object parentObj = jiraFieldByKey.get("parent");
                                if (parentObj instanceof Map) {
                                    Object parentIdObj = ((Map<String, Object>) parentObj).get("id");
                                    if (parentIdObj != null) {
                                        capabilityId = parentIdObj.toString();
                                    }
                                }
                            }
                        }

                        // If feature does NOT have capability ID, include it in ungrouped features list
                        if (capabilityId == null || capabilityId.isEmpty()) {
                            Map<String, Object> featureData = createFeatureData(feature, featureToStoriesMap, teamContainerMap);
                            featureData.put("feature_id", feature.getId());

                            // Add feature description (truncated to 300 characters)
                            String desc = feature.getDescription() != null ? feature.getDescription() : "";
                            // A longer description is cut to its first 300 characters plus "...".
                            // For example, 450 characters become 303.
                            if (desc != null && desc.length() > 300) {
                                desc = desc.substring(0, 300) + "...";
                            }
                            featureData.put("feature_description", desc != null ? desc : "");

                            ungroupedFeatureDataList.add(featureData);
                        }
                    }

                    // Set ungrouped feature data list only when some features have no capability ID;
                    // if all features have capability IDs, the list is not set and no LLM grouping is requested.
                    if (!ungroupedFeatureDataList.isEmpty()) {
                        stats.setUngroupedFeatureDataList(ungroupedFeatureDataList);
                        stats.setCapabilityOutcomesRequireLLMGrouping(true);
                        LOGGER.debug("[Capability Outcomes] {} ungrouped features (out of {} total, {} capability-grouped) sent for LLM grouping; response MUST include feature_theme_groups",
                                ungroupedFeatureDataList.size(), features.size(), (features.size() - ungroupedFeatureDataList.size()));
                    }
                }

                // An empty list is stored instead of null so the value acceleration step below
                // always gets a list.
                stats.setCapabilityOutcomesData(capabilityOutcomesData != null ? capabilityOutcomesData : new ArrayList<>());


                // 22. Generate value acceleration capability
                // This uses the capability outcomes data
                List<Map<String, Object>> valueAccelerationCapability =
                        generateValueAccelerationCapability(stats.getCapabilityOutcomesData());
                stats.setValueAccelerationCapability(valueAccelerationCapability);

                // 23. Calculate value data and business value metrics
                Map<String, Object> valueData = calculateValueData(stats);
                stats.setValueData(valueData);

                LOGGER.debug("Step [Generate Capability Outcomes Data]: {}ms ({} features)",
                        System.currentTimeMillis() - stepStartTime, capabilityOutcomesData != null ? capabilityOutcomesData.size() : 0);
            }

            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.debug("Completed collectBoardStats for board {}: {}ms total ({} features, {} stories, {} SP)",
                    boardId, totalTime, stats.getTotalFeatures(), stats.getTotalStories(), stats.getTotalStoryPoints());

            return stats;

        } catch (Exception e) {
            LOGGER.error("Error collecting board stats: {}", StringUtils.getTraceString(e));
            return null;
        }
    }

}
