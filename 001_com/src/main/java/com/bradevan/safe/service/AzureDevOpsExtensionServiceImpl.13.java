package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Composite map key used in dependentItemWithJiraKey. The first field carries an item's Jira
     * key and the second a session id, as built at 794, 810 and 1173. Both fields take part in
     * equals and hashCode, so the same Jira key in two sessions gives two entries.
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
            // Objects.equals lets keys with null parts compare equal, so a null key or id still
            // works as a map key.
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

    /**
     * Key for missingItems. The second field is always the requested Jira key, so within one call
     * entries differ only by dependency id. A later put for the same dependency replaces the
     * earlier map.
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
     * Builds the dependency view for one Jira work item. The view is grouped by PI session board
     * and, when any apply, by solution board. With no key or no matching items, the response holds
     * only "noItemFound". With no session boards, it holds only "noProgramBoards". Otherwise it
     * holds "boardWithDependenciesMap" and, when solution boards were found,
     * "solutionBoardWithPiBoardMap". Many locals are handed to helpers and read after the call, so
     * the order of steps matters.
     */
    @Override
    public Map<String, Object> fetchJiraDependencies(String companyPrefix, Map<String, Object> workItemData) throws Exception {
        long startTime = System.currentTimeMillis();
        // workItemData must not be null; both it and its values are read before any check.
        LOGGER.debug("Starting fetchDependencies for company: {}, workItem: {}, jiraURL: {}",
                companyPrefix, workItemData.get("id"), workItemData.get("url"));

        Map<String, Object> response = new HashMap<>();
        Map<String, List<Item>> activeSessionBoardWithItems = new HashMap<>();
        Set<String> solutionBoardsLinkedSessions = new HashSet<>();
        Set<String> sessionIds = new HashSet<>();
        Set<String> featureIds = new HashSet<>();
        Map<String, Item> itemsWithIdMap = new HashMap<>();
        List<Session> sessions = new ArrayList<>();
        List<String> activeSolutionLinkedBoardIds = new ArrayList<>();
        List<EpicFeature> epicFeatures = new ArrayList<>();
        Map<String, String> epicKeyWithSessionIdMap = new HashMap<>();
        Map<String, String> solutionIdFeatureItemMap = new HashMap<>();
        Set<String> featureLinkedSolutionBoardIds = new HashSet<>();
        Set<String> sessionBoardIds = new HashSet<>();
        Map<String, Set<String>> solutionBoardWithPiBoard = new HashMap<>();
        Map<String, Object> solutionBoardWithPiBoardMap = new HashMap<>();
        Map<String, Object> solutionBoardWithDependenciesMap = new HashMap<>();
        Map<String, Session> sessionMap = new HashMap<>();
        Map<String, ItemLink> itemLinkMap = new HashMap<>();
        Map<String, ItemJiraDependency> itemJiraDependencyMap = new HashMap<>();
        Map<String, TeamContainer> teamContainerMap = new HashMap<>();
        Map<String, SessionBoard> sessionBoardMap = new HashMap<>();
        Set<String> itemLinkIds = new HashSet<>();
        Set<String> itemJiraDependencyIds = new HashSet<>();
        Set<String> teamContainerIds = new HashSet<>();
        Map<String, Container> containerMap = new HashMap<>();
        Set<String> conversationIds = new HashSet<>();

        // Step 1: Fetch and validate company
        LOGGER.debug("Step 1: Validating company and extracting Jira Key");
        long step1Start = System.currentTimeMillis();
        Company company = fetchAndValidateCompany(companyPrefix);
        String tenant = company.getTenant();
        String jiraKey = extractTfsId(workItemData);
        String jiraURLString = extractTfsUrl(workItemData);
        // The base URL is everything before "/images". For example, "a/b/images/c.png" gives
        // "a/b". When "/images" is absent, the whole string is kept. When it is at index 0, the
        // result is empty.
        int index = jiraURLString.indexOf("/images");
        String jiraURL = index >= 0 ? jiraURLString.substring(0, index) : jiraURLString;
        long step1End = System.currentTimeMillis();
        LOGGER.debug("Step 1 completed in {} ms", step1End - step1Start);

        // On this early exit the response carries only the flag.
        if (!PropertyValidator.isValid(jiraKey)) {
            LOGGER.warn("No Jira Key found");
            response.put("noItemFound", true);
            return response;
        }

        // Step 2: Fetch items for the work item
        LOGGER.debug("Step 2: Fetching items for work item");
        long step2Start = System.currentTimeMillis();
        List<Item> items = fetchJiraItemsForWorkItem(jiraKey, tenant, teamContainerIds, sessionBoardIds, jiraURL);
        long step2End = System.currentTimeMillis();
        LOGGER.debug("Step 2 completed in {} ms, found {} items", step2End - step2Start, items.size());

        if (items.isEmpty()) {
            LOGGER.warn("No items found for jiraKey ID: {} in tenant: {}", jiraKey, tenant);
            response.put("noItemFound", true);
            return response;
        }

        // featureIds holds the same ids as the items. It selects the EpicFeature rows whose
        // featureId is one of them.
        for (Item item : items) {
            itemsWithIdMap.put(item.getId(), item);
            featureIds.add(item.getId());
        }

        // Step 3: Collect session board IDs from items
        LOGGER.debug("Step 3: Collecting session board IDs");
        long step3Start = System.currentTimeMillis();
        // This replaces the set handed to step 2 with the ids taken from the items' own boards.
        sessionBoardIds = collectSessionBoardIds(items);
        long step3End = System.currentTimeMillis();
        LOGGER.debug("Step 3 completed in {} ms, collected {} session board IDs", step3End - step3Start, sessionBoardIds.size());

        // Step 4: Fetch active session boards
        LOGGER.debug("Step 4: Fetching active session boards");
        long step4Start = System.currentTimeMillis();
        List<SessionBoard> sessionBoards = new ArrayList<>();
        sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant, true);
        long step4End = System.currentTimeMillis();
        LOGGER.debug("Step 4 completed in {} ms, found {} active session boards", step4End - step4Start, sessionBoards.size());

        sessionBoards.stream()
                .map(SessionBoard::getSession)
                .filter(PropertyValidator::isValid)
                .forEach(session -> {
                    if (PropertyValidator.isValid(session.getId())) {
                        sessionIds.add(session.getId());
                    }
                });

        // The projection limits the returned fields; other EpicFeature fields stay null.
        Criteria epicCriteria = Criteria.where("featureId").in(featureIds).and("tenant").is(tenant);
        Query epicQuery = Query.query(epicCriteria);
        epicQuery.fields().include("_id").include("featureId").include("solutionBoardId").include("sessionId").include("epicKey").include("featureKey");
        List<EpicFeature> featureEpics = mongoTemplate.find(epicQuery, EpicFeature.class);

        if (PropertyValidator.isValid(featureEpics)) {
            for (EpicFeature epicFeature : featureEpics) {
                // An epic link counts only when its session is one of the sessions of the items'
                // first-pass active boards. When several features share one solution board, the
                // last one read wins in solutionIdFeatureItemMap.
                if (PropertyValidator.isValid(epicFeature.getSolutionBoardId()) && sessionIds.contains(epicFeature.getSessionId())) {
                    featureLinkedSolutionBoardIds.add(epicFeature.getSolutionBoardId());
                    solutionIdFeatureItemMap.put(epicFeature.getSolutionBoardId(), epicFeature.getFeatureId());
                }
            }
        }

        if (PropertyValidator.isValid(featureLinkedSolutionBoardIds)) {
            Criteria solutionCriteria = Criteria.where("_id").in(featureLinkedSolutionBoardIds).and("tenant").is(tenant);
            Query solutionQuery = Query.query(solutionCriteria);
            solutionQuery.fields().include("_id").include("title").include("piSessions");
            List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
            if (PropertyValidator.isValid(solutionBoards)) {
                // Step 1: Build featureId -> List<SolutionBoard> map
                Map<String, List<SolutionBoard>> featureToSolutionBoardsMap = new HashMap<>();
                for (SolutionBoard solutionBoard : solutionBoards) {
                    if (solutionIdFeatureItemMap.containsKey(solutionBoard.getId())) {
                        String featureId = solutionIdFeatureItemMap.get(solutionBoard.getId());
                        if (PropertyValidator.isValid(featureId)) {
                            featureToSolutionBoardsMap
                                    .computeIfAbsent(featureId, k -> new ArrayList<>())
                                    .add(solutionBoard);
                        }
                    }
                }

                // Step 2: Link items with solutionBoards
                for (Map.Entry<String, List<SolutionBoard>> entry : featureToSolutionBoardsMap.entrySet()) {
                    String featureId = entry.getKey();
                    List<SolutionBoard> featureSolutionBoards = entry.getValue();

                    Item featureItem = itemsWithIdMap.get(featureId);

                    // The item's main solution board is the first in query result order. The full
                    // list goes under fields "allSolutionBoards". Later loops read it back with an
                    // unchecked cast, so only a List of SolutionBoard may be stored under that
                    // key.
                    if (PropertyValidator.isValid(featureItem) && PropertyValidator.isValid(featureSolutionBoards)) {
                        // Link first solution board
                        featureItem.setSolutionBoard(featureSolutionBoards.get(0));
                        // Also store all linked boards in fields
                        if (featureItem.getFields() == null) {
                            featureItem.setFields(new HashMap<>());
                        }
                        featureItem.getFields().put("allSolutionBoards", featureSolutionBoards);
                    }
                }
            }
        }

        // Iterate through items to collect session board data and PI sessions linked to their solution boards
        for (Item item : items) {
            if (PropertyValidator.isValid(item.getSessionBoards())) {
                for (SessionBoard sessionBoard : item.getSessionBoards()) {
                    if (PropertyValidator.isValid(sessionBoard.getId())) {
                        activeSessionBoardWithItems
                                .computeIfAbsent(sessionBoard.getId(), k -> new ArrayList<>()).add(item);
                    }
                }
            }
            if (PropertyValidator.isValid(item.getSolutionBoard())) {
                SolutionBoard solutionBoard = item.getSolutionBoard();
                if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                    for (String piSession : solutionBoard.getPiSessions()) {
                        if (PropertyValidator.isValid(piSession)) {
                            solutionBoardsLinkedSessions.add(piSession);
                        }
                    }
                }
            }
            if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
                List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
                if (PropertyValidator.isValid(additionalSolutionBoards)) {
                    for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                        if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                            for (String piSession : solutionBoard.getPiSessions()) {
                                if (PropertyValidator.isValid(piSession)) {
                                    solutionBoardsLinkedSessions.add(piSession);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fetch sessions linked to solution boards
        if (!solutionBoardsLinkedSessions.isEmpty()) {
            Criteria sessionEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
            Query sessionEpicQuery = Query.query(sessionEpicCriteria);
            sessionEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
            epicFeatures = mongoTemplate.find(sessionEpicQuery, EpicFeature.class);
            for (EpicFeature epicFeature : epicFeatures) {
                if (PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
                    String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
                    epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
                }
            }
            // Ids that are not valid ObjectId strings are dropped here, so the query never sees
            // them. Such an id is still kept in solutionBoardsLinkedSessions for the "sessionId"
            // queries.
            List<ObjectId> solutionBoardLinkedSessionIds = solutionBoardsLinkedSessions.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(sessionId -> new ObjectId(sessionId)).collect(Collectors.toList());
            Criteria sessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIds).and("tenant").is(tenant);
            Query sessionQuery = Query.query(sessionCriteria);
            sessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
            sessions = mongoTemplate.find(sessionQuery, Session.class);

            // The active board of every linked session joins sessionBoardIds, so the re-fetch
            // below also returns boards reached only through a solution board.
            activeSolutionLinkedBoardIds = sessions.stream().map(Session::getActiveSessionBoard)
                    .distinct().collect(Collectors.toList());
            sessionBoardIds.addAll(activeSolutionLinkedBoardIds);
        }

        // Re-fetch active session boards, now including the solution-linked ones
        sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant, true);
        sessionBoards.stream()
                .map(SessionBoard::getSession)
                .filter(PropertyValidator::isValid)
                .forEach(session -> {
                    if (PropertyValidator.isValid(session.getId())) {
                        sessionIds.add(session.getId());
                        sessionMap.put(session.getId(), session);
                    }
                });
        sessionBoards.stream().forEach(sessionBoard -> {
            sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
        });
        // Matches every non-archived solution board in the tenant whose piSessions include any
        // session collected so far, not only boards already attached to items.
        Aggregation solutionAggregation = Aggregation.newAggregation(
                // Match active solution boards linked to specific PI sessions
                Aggregation.match(Criteria.where("piSessions").in(sessionIds)
                        .and("tenant").is(tenant)
                        .and("archive").is(false)),

                // Project to include only necessary fields
                Aggregation.project()
                        .and("_id").as("_id")
                        .and("title").as("title")
                        .and("piSessions").as("piSessions")
        );
        List<SolutionBoard> tempSolutionBoards = executeAggregationWithDiskUse(solutionAggregation, "solutionBoard", SolutionBoard.class);
        List<SolutionBoard> solutionBoards = new ArrayList<>();
        // Membership tests below use SolutionBoard.equals between the items' boards and the
        // aggregation result. Boards from items are added once per item that holds them.
        if (PropertyValidator.isValid(tempSolutionBoards)) {
            for (Item item : items) {
                if (PropertyValidator.isValid(item.getSolutionBoard())) {
                    SolutionBoard solutionBoard = item.getSolutionBoard();
                    if (tempSolutionBoards.contains(solutionBoard)) {
                        solutionBoards.add(solutionBoard);
                    }
                }
                if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
                    List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
                    if (PropertyValidator.isValid(additionalSolutionBoards)) {
                        for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                            if (tempSolutionBoards.contains(solutionBoard)) {
                                solutionBoards.add(solutionBoard);
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(item.getSessionBoards())) {
                    for (SessionBoard sessionBoard : item.getSessionBoards()) {
                        SessionBoard fetchedSessionBoard = sessionBoardMap.get(sessionBoard.getId());
                        if (PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession()) && PropertyValidator.isValid(fetchedSessionBoard.getSession().getId())) {
                            String sessionId = fetchedSessionBoard.getSession().getId();
                            for (SolutionBoard solutionBoard : tempSolutionBoards) {
                                // A board is added here only when an item's fetched session board
                                // belongs to one of its PI sessions and the board is not yet
                                // listed. The item's main solution board is set to it, so the last
                                // such match wins.
                                if (PropertyValidator.isValid(solutionBoard.getPiSessions()) && solutionBoard.getPiSessions().contains(sessionId) && !solutionBoards.contains(solutionBoard)) {
                                    solutionBoards.add(solutionBoard);
                                    item.setSolutionBoard(solutionBoard);
                                }
                            }
                        }
                    }
                }
            }
        }
        // solutionBoardWithPiBoard maps a solution board id to the ids of current session boards
        // whose session is in its piSessions, compared case-insensitively.
        // allSolutionBoardsWithPiSessions maps the same id to the raw session ids.
        Map<String, Set<String>> allSolutionBoardsWithPiSessions = new HashMap<>();
        if (PropertyValidator.isValid(solutionBoards)) {
            for (SolutionBoard solutionBoard : solutionBoards) {
                List<String> piSessions = solutionBoard.getPiSessions();
                for (String piSession : piSessions) {
                    for (SessionBoard sessionBoard : sessionBoards) {
                        if (PropertyValidator.isValid(sessionBoard.getSession()) && sessionBoard.getSession().getId().equalsIgnoreCase(piSession)) {
                            solutionBoardWithPiBoard.computeIfAbsent(solutionBoard.getId(), k -> new HashSet<>()).add(sessionBoard.getId());
                        }
                    }
                }
                allSolutionBoardsWithPiSessions.put(solutionBoard.getId(), new HashSet<>(piSessions));
            }
            LOGGER.debug("Found sessionBoards of size :{}", sessionBoards.size());
        }
        // This check comes after the solution-board work. When it fires, only the flag is returned
        // and nothing built above is sent.
        if (sessionBoards.isEmpty()) {
            LOGGER.warn("No active session boards found for TFS ID: {}", jiraKey);
            response.put("noProgramBoards", true);
            return response;
        }
        // The values are typed Object, so the reads at 433 and 468 cast back to SessionBoard.
        Map<String, Object> sessionBoardWithIdMap = new HashMap<>();
        for (SessionBoard sessionBoard : sessionBoards) {
            if (PropertyValidator.isValid(sessionBoard.getId())) {
                sessionBoardWithIdMap.put(sessionBoard.getId(), sessionBoard);
            }
        }
        // Items linked to a solution board gain every session board of that solution's PI
        // sessions. The condition is that the item's Jira key is an epic in that board's session,
        // so the later filtering treats the item as present on those boards too.
        for (Item item : items) {
            if (PropertyValidator.isValid(item.getSolutionBoard())) {
                String solutionBoardId = item.getSolutionBoard().getId();
                if (solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
                    Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
                    if (PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
                        for (String sessionBoardId : itemLinkedSessionBoardIds) {
                            if (sessionBoardWithIdMap.containsKey(sessionBoardId)) {
                                SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
                                if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                                    String sessionId = sessionBoard.getSession().getId();
                                    String epicKey = item.getJiraKey();
                                    String compositeKey = epicKey + "::" + sessionId;
                                    if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
                                        String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
                                        if (epicSessionId.equalsIgnoreCase(sessionId)) {
                                            LOGGER.debug("Found epic session id :{}", epicSessionId);
                                            if (!PropertyValidator.isValid(item.getSessionBoards())) {
                                                List<SessionBoard> itemLinkedSessionBoards = new ArrayList<>();
                                                itemLinkedSessionBoards.add(sessionBoard);
                                                item.setSessionBoards(itemLinkedSessionBoards);
                                            } else {
                                                item.getSessionBoards().add(sessionBoard);
                                                sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
                List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
                if (PropertyValidator.isValid(additionalSolutionBoards)) {
                    for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                        String solutionBoardId = solutionBoard.getId();
                        if (solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
                            Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
                            if (PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
                                for (String sessionBoardId : itemLinkedSessionBoardIds) {
                                    if (sessionBoardWithIdMap.containsKey(sessionBoardId)) {
                                        SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
                                        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                                            String sessionId = sessionBoard.getSession().getId();
                                            String epicKey = item.getJiraKey();
                                            String compositeKey = epicKey + "::" + sessionId;
                                            if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
                                                String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
                                                if (epicSessionId.equalsIgnoreCase(sessionId)) {
                                                    LOGGER.debug("Found epic session id :{}", epicSessionId);
                                                    if (!PropertyValidator.isValid(item.getSessionBoards())) {
                                                        List<SessionBoard> itemLinkedSessionBoards = new ArrayList<>();
                                                        itemLinkedSessionBoards.add(sessionBoard);
                                                        item.setSessionBoards(itemLinkedSessionBoards);
                                                    } else {
                                                        item.getSessionBoards().add(sessionBoard);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // These ids decide which items count as active in step 6, and which dependent items
        // survive the fallback filter at 725.
        Set<String> activeSessionBoardIds = new HashSet<>();
        sessionBoards.stream().forEach(sessionBoard -> {
            activeSessionBoardIds.add(sessionBoard.getId());
            sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
        });
        // Step 5: Build link types map
        LOGGER.debug("Step 5: Building link types map for active session boards");
        long step5Start = System.currentTimeMillis();
        Map<String, Object> boardWithLinkTypesMap = buildJiraBoardLinkTypesMap(sessionBoards, sessionBoardMap);
        long step5End = System.currentTimeMillis();
        LOGGER.debug("Step 5 completed in {} ms", step5End - step5Start);

        Map<String, Date> itemWithDatesMap = new HashMap<>();

        // Step 6: Filter active items and build maps
        LOGGER.debug("Step 6: Filtering active items and building item maps");
        long step6Start = System.currentTimeMillis();
        List<Item> activeItems = filterActiveItems(items, activeSessionBoardIds);
        for (Item activeItem : activeItems) {
            if (PropertyValidator.isValid(activeItem.getItemLinks())) {
                for (ItemLink itemLink : activeItem.getItemLinks()) {
                    if (PropertyValidator.isValid(itemLink.getId())) {
                        itemLinkIds.add(itemLink.getId());
                    }
                }
            }
            if (PropertyValidator.isValid(activeItem.getJiraDependencies())) {
                for (ItemJiraDependency jiraDependency : activeItem.getJiraDependencies()) {
                    if (PropertyValidator.isValid(jiraDependency.getId())) {
                        itemJiraDependencyIds.add(jiraDependency.getId());
                    }
                }
            }
            if (PropertyValidator.isValid(activeItem.getTeamContainers())) {
                for (TeamContainer teamContainer : activeItem.getTeamContainers()) {
                    if (PropertyValidator.isValid(teamContainer.getId())) {
                        teamContainerIds.add(teamContainer.getId());
                    }
                }
            }
        }
        Set<String> userIds = new HashSet<>();
        if (!itemLinkIds.isEmpty()) {
            itemLinkMap = fetchItemLinksWithNestedObjects(itemLinkIds, tenant, userIds);
        }

        // Dependencies whose target is this Jira key are attached to board items on the
        // dependency's session board. Only boards collected in activeSessionBoardWithItems are
        // considered.
        List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByTargetJiraIssueKey(jiraKey);
        for (ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
            if (PropertyValidator.isValid(itemJiraDependency.getSessionBoardId()) &&
                    activeSessionBoardWithItems.containsKey(itemJiraDependency.getSessionBoardId())) {
                List<Item> boardItems = activeSessionBoardWithItems.get(itemJiraDependency.getSessionBoardId());
                if (PropertyValidator.isValid(boardItems)) {
                    for (Item boardItem : boardItems) {
                        if (PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue()) &&
                                PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue().getFields()) &&
                                PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue().getFields().getIssuetype()) &&
                                PropertyValidator.isValid(boardItem.getJiraFieldByKey()) && PropertyValidator.isValid(boardItem.getJiraFieldByKey().get("issuetype"))) {
                            Map<String, Object> issueType = (Map<String, Object>) boardItem.getJiraFieldByKey().get("issuetype");
                            // An item counts as the target either by target item id or by an equal
                            // issue-type "self" URL, both compared case-insensitively.
                            if ((PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) &&
                                    boardItem.getId().equalsIgnoreCase(itemJiraDependency.getTargetItemId())) ||
                                    (PropertyValidator.isValid(issueType.get("self")) && issueType.get("self").toString().equalsIgnoreCase(itemJiraDependency.getTargetJiraIssue().getFields().getIssuetype().getSelf()))) {
                                if (!PropertyValidator.isValid(boardItem.getJiraDependencies())) {
                                    List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<>();
                                    itemJiraDependencyList.add(itemJiraDependency);
                                    boardItem.setJiraDependencies(itemJiraDependencyList);
                                    itemJiraDependencyIds.add(itemJiraDependency.getId());
                                } else {
                                    // Dependencies are compared by id case-insensitively, so a
                                    // dependency already on the item is not added twice and its id
                                    // is not collected again.
                                    boolean exists = boardItem.getJiraDependencies().stream()
                                            .anyMatch(existingDep -> existingDep.getId().equalsIgnoreCase(itemJiraDependency.getId()));
                                    if (!exists) {
                                        boardItem.getJiraDependencies().add(itemJiraDependency);
                                        itemJiraDependencyIds.add(itemJiraDependency.getId());
                                        if (PropertyValidator.isValid(itemJiraDependency.getConversations())) {
                                            for (Conversation conversation : itemJiraDependency.getConversations()) {
                                                conversationIds.add(conversation.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This runs after the loop above, so the ids added there are included in the fetch.
        if (!itemJiraDependencyIds.isEmpty()) {
            itemJiraDependencyMap = fetchItemJiraDependenciesWithNestedObjects(itemJiraDependencyIds, tenant, userIds);
        }

        // Extract all conversation IDs from both new and existing items (avoid duplicates)
        for (ItemLink link : itemLinkMap.values()) {
            if (PropertyValidator.isValid(link.getConversations())) {
                for (Conversation c : link.getConversations()) {
                    if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
                        conversationIds.add(c.getId());
                    }
                }
            }
        }
        for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
            if (PropertyValidator.isValid(dep.getConversations())) {
                for (Conversation c : dep.getConversations()) {
                    if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
                        conversationIds.add(c.getId());
                    }
                }
            }
        }

        // Fetch all conversations in one go
        Map<String, Conversation> conversationMap = new HashMap<>();
        // Each stub conversation is replaced by the fetched one. A stub with no match is kept, so
        // list length and order stay the same. User ids come from whichever version is kept.
        if (!conversationIds.isEmpty()) {
            conversationMap = fetchConversationsByIds(conversationIds);

            // Enrich ItemLinks
            for (ItemLink link : itemLinkMap.values()) {
                if (PropertyValidator.isValid(link.getConversations())) {
                    List<Conversation> updated = new ArrayList<>();
                    for (Conversation c : link.getConversations()) {
                        Conversation full = PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId()) ? conversationMap.get(c.getId()) : null;
                        if (PropertyValidator.isValid(full)) {
                            if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
                                userIds.add(full.getUser().getId());
                            }
                            updated.add(full);
                        } else {
                            if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
                                userIds.add(c.getUser().getId());
                            }
                            updated.add(c);
                        }
                    }
                    link.setConversations(updated);
                }
            }

            for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
                if (PropertyValidator.isValid(dep.getConversations())) {
                    List<Conversation> updated = new ArrayList<>();
                    for (Conversation c : dep.getConversations()) {
                        Conversation full = PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId()) ? conversationMap.get(c.getId()) : null;
                        if (PropertyValidator.isValid(full)) {
                            if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
                                userIds.add(full.getUser().getId());
                            }
                            updated.add(full);
                        } else {
                            if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
                                userIds.add(c.getUser().getId());
                            }
                            updated.add(c);
                        }
                    }
                    dep.setConversations(updated);
                }
            }
        }

        // itemWithDatesMap is still empty at this point. Epic end dates are added only at 944,
        // after this call.
        Map<BoardKey, Map<String, Object>> boardWithItemMap = buildJiraBoardWithItemMap(activeItems, itemWithDatesMap, sessionBoardMap);
        long step6End = System.currentTimeMillis();
        LOGGER.debug("Step 6 completed in {} ms, filtered {} active items", step6End - step6Start, activeItems.size());

        // Step 7: Build dependencies
        Map<JiraItemKey, Object> missingItems = new HashMap<>();
        LOGGER.debug("Step 7: Building dependencies for each board/item");
        long step7Start = System.currentTimeMillis();
        Set<String> dependentItemIds = new HashSet<>();
        Set<String> containerIds = new HashSet<>();
        Map<String, Object> almDependenciesMap = new HashMap<>();
        // dependentItemIds, containerIds, missingItems and almDependenciesMap are read after this
        // call, so it must stay before step 9 and step 12.
        Map<String, Object> boardWithDependenciesMap = buildJiraBoardWithDependenciesMap(
                boardWithItemMap, itemWithDatesMap, dependentItemIds,
                containerIds, missingItems, tenant, itemLinkMap, itemJiraDependencyMap,
                teamContainerMap, sessionBoardMap, teamContainerIds, boardWithLinkTypesMap, almDependenciesMap, sessionBoardIds, conversationMap
        );
        long step7End = System.currentTimeMillis();
        LOGGER.debug("Step 7 completed in {} ms, found {} dependent items, {} container IDs",
                step7End - step7Start, dependentItemIds.size(), containerIds.size());

        Map<TfsItemKey, Item> dependentItemWithJiraKey = new HashMap<>();
        Map<String, Item> dependentItemsMap = new HashMap<>();

        // Step 9: Fetch dependent items and map epic relationships
        dependentItemIds = dependentItemIds.stream().filter(PropertyValidator::isValid)
                .collect(Collectors.toSet());
        List<Item> dependencyItems = new ArrayList<>();
        // With solution boards, every dependent item is kept, and the first session board of each
        // is fetched into sessionBoardMap. Without them, the fallback keeps only items that have
        // no solution board and sit on at least one board in activeSessionBoardIds.
        if (PropertyValidator.isValid(solutionBoards)) {
            LOGGER.debug("Finding dependent items by solution boards with item Ids: {}", dependentItemIds);
            List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(id -> new ObjectId(id)).collect(Collectors.toList());
            BasicDBObject dependencyWhere = new BasicDBObject();
            dependencyWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
            dependencyWhere.append("tenant", tenant);
            List<DBObject> dependencyPipe = buildItemAggregationPipeline(dependencyWhere);
            dependencyItems = executeItemAggregation(dependencyPipe, teamContainerIds, sessionBoardIds);
            if (PropertyValidator.isValid(dependencyItems)) {
                // Only the first session board of each dependent item is used, here and in every
                // later lookup by item.
                List<String> dependentSessionBoards = dependencyItems.stream()
                        .filter(item -> PropertyValidator.isValid(item.getSessionBoards()))
                        .map(i -> i.getSessionBoards().get(0).getId())
                        .distinct().collect(Collectors.toList());
                List<SessionBoard> dependentSessionBoardObjs = fetchActiveSessionBoards(new HashSet<>(dependentSessionBoards), tenant, false);
                if (PropertyValidator.isValid(dependentSessionBoardObjs)) {
                    for (SessionBoard dependentSessionBoardObj : dependentSessionBoardObjs) {
                        if (PropertyValidator.isValid(dependentSessionBoardObj.getSession()) && PropertyValidator.isValid(dependentSessionBoardObj.getSession().getId())) {
                            sessionBoardMap.put(dependentSessionBoardObj.getId(), dependentSessionBoardObj);
                        }
                    }
                }
            }
        } else {
            // If no solution boards, get all dependent items for the active session boards
            LOGGER.debug("Fetching dependent items without solution boards for {} item IDs", dependentItemIds.size());
            LOGGER.debug("Active session board IDs: {}", activeSessionBoardIds);
            List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(id -> new ObjectId(id)).collect(Collectors.toList());

            BasicDBObject fallbackWhere = new BasicDBObject();
            fallbackWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
            fallbackWhere.append("tenant", tenant);

            List<DBObject> fallbackPipe = buildItemAggregationPipeline(fallbackWhere);
            List<Item> allDependentItems = executeItemAggregation(fallbackPipe, teamContainerIds, sessionBoardIds);
            LOGGER.debug("Fetched {} dependent items from database", allDependentItems.size());

            // Filter items that are not linked to solution boards and have active session boards
            dependencyItems = allDependentItems.stream()
                    .filter(item -> {
                        LOGGER.debug("Processing item: {} with sessionBoards: {}",
                                item.getId(),
                                item.getSessionBoards() != null ? item.getSessionBoards().size() : "null");

                        // Both conditions for exclusion
                        if (PropertyValidator.isValid(item.getSolutionBoard())) {
                            LOGGER.debug("Item {} has solution board, excluding", item.getId());
                            return false;
                        }

                        if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
                            // Check if at least one session board is active
                            boolean hasActiveSessionBoard = item.getSessionBoards().stream()
                                    .anyMatch(sessionBoard -> {
                                        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
                                            boolean isActive = activeSessionBoardIds.contains(sessionBoard.getId());
                                            LOGGER.debug("Session board {} for item {} is active: {}",
                                                    sessionBoard.getId(), item.getId(), isActive);
                                            return isActive;
                                        }
                                        return false;
                                    });

                            if (hasActiveSessionBoard) {
                                LOGGER.debug("Item {} has active session board, including", item.getId());
                                return true;
                            } else {
                                LOGGER.debug("Item {} has no active session boards, excluding", item.getId());
                                return false;
                            }
                        }

                        LOGGER.debug("Item {} has no session boards, excluding", item.getId());
                        return false;
                    })
                    .collect(Collectors.toList());

            LOGGER.debug("Filtered to {} dependent items without solution boards and with active session boards", dependencyItems.size());
        }
        // This is the third fetch of the same ids, now with the flag false. It replaces the list,
        // and entries for the same ids in sessionBoardMap and sessionMap are overwritten.
        sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant, false);
        sessionBoards.stream()
                .map(SessionBoard::getSession)
                .filter(PropertyValidator::isValid)
                .forEach(session -> {
                    if (PropertyValidator.isValid(session.getId())) {
                        sessionIds.add(session.getId());
                        sessionMap.put(session.getId(), session);
                    }
                });
        sessionBoards.stream().forEach(sessionBoard -> {
            sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
        });

        // split("::")[0] keeps the text before the first separator, so "EP-1::abc" yields "EP-1".
        // The set removes repeats when one epic has several sessions.
        if (!epicKeyWithSessionIdMap.isEmpty()) {
            Set<String> epicKeys = epicKeyWithSessionIdMap.keySet().stream()
                    .map(key -> key.split("::")[0])
                    .collect(Collectors.toSet());
            BasicDBObject epicItemsWhere = new BasicDBObject();
            epicItemsWhere.append("jiraKey", new BasicDBObject("$in", epicKeys));
            epicItemsWhere.append("tenant", tenant);
            List<DBObject> epicItemsPipe = buildItemAggregationPipeline(epicItemsWhere);
            List<Item> epicItems = executeItemAggregation(epicItemsPipe, teamContainerIds, sessionBoardIds);
            if (PropertyValidator.isValid(epicItems)) {
                for (Item epicItem : epicItems) {
                    // dependentItemsMap mixes two kinds of key. Epic items are stored under their
                    // Jira key here, and dependency items under their item id at 806. Lookups at
                    // 977 and 1113 try the dependency entry's own key first, then its
                    // targetItemId, so either kind can match. If an item id equals some Jira key,
                    // the later put replaces the earlier one.
                    dependentItemsMap.put(epicItem.getJiraKey(), epicItem);
                    if (PropertyValidator.isValid(epicItem.getSessionBoards())) {
                        // The session of the item's first board forms the key. An item whose first
                        // board is not in sessionBoardMap gets no key here.
                        SessionBoard sessionBoard = sessionBoardMap.get(epicItem.getSessionBoards().get(0).getId());
                        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                            TfsItemKey tfsItemKey = new TfsItemKey(epicItem.getJiraKey(), sessionBoard.getSession().getId());
                            dependentItemWithJiraKey.put(tfsItemKey, epicItem);
                        }
                    }
                }
            }

        }

        LOGGER.debug("Dependent items found: {}", dependencyItems.size());
        if (PropertyValidator.isValid(dependencyItems)) {
            for (Item dependencyItem : dependencyItems) {
                dependentItemsMap.put(dependencyItem.getId(), dependencyItem);
                if (PropertyValidator.isValid(dependencyItem.getSessionBoards())) {
                    SessionBoard sessionBoard = sessionBoardMap.get(dependencyItem.getSessionBoards().get(0).getId());
                    if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                        TfsItemKey tfsItemKey = new TfsItemKey(dependencyItem.getJiraKey(), sessionBoard.getSession().getId());
                        dependentItemWithJiraKey.put(tfsItemKey, dependencyItem);
                    }
                }
                // Sessions from the dependency items' solution boards are added, so the epic query
                // at 857 also covers them.
                if (PropertyValidator.isValid(dependencyItem.getSolutionBoard())) {
                    SolutionBoard solutionBoard = dependencyItem.getSolutionBoard();
                    if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                        for (String piSession : solutionBoard.getPiSessions()) {
                            if (PropertyValidator.isValid(piSession)) {
                                solutionBoardsLinkedSessions.add(piSession);
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(dependencyItem.getFields()) && dependencyItem.getFields().containsKey("allSolutionBoards")) {
                    List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) dependencyItem.getFields().get("allSolutionBoards");
                    if (PropertyValidator.isValid(additionalSolutionBoards)) {
                        for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                            if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                                for (String piSession : solutionBoard.getPiSessions()) {
                                    if (PropertyValidator.isValid(piSession)) {
                                        solutionBoardsLinkedSessions.add(piSession);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Step 10: Fetch container details
        if (!teamContainerIds.isEmpty()) {
            teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
        }

        for (TeamContainer teamContainer : teamContainerMap.values()) {
            Container container = teamContainer.getContainer();
            containerMap.put(container.getId(), container);
        }

        long epicSolutionStart = System.currentTimeMillis();
        LOGGER.debug("Building epic features and linked solution boards for epic items");
        Map<String, Set<String>> epicLinkedSolutionBoardsMap = new HashMap<>();
        Map<String, Container> epicLinkedContainersMap = new HashMap<>();
        Map<String, List<String>> epicKeyToContainerIds = new HashMap<>();
        if (PropertyValidator.isValid(solutionBoardsLinkedSessions)) {
            Criteria additionalEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
            Query additionalEpicQuery = Query.query(additionalEpicCriteria);
            additionalEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
            // epicFeatures now holds rows from both queries. Rows read twice rewrite the same map
            // keys with equal values.
            epicFeatures.addAll(mongoTemplate.find(additionalEpicQuery, EpicFeature.class));
            Map<String, String> featureWithEpicMap = new HashMap<>();
            for (EpicFeature epicFeature : epicFeatures) {
                if (PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
                    String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
                    epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
                }
                if (PropertyValidator.isValid(epicFeature.getFeatureId())) {
                    // When a feature sits under several epics, the last row read decides its epic.
                    featureWithEpicMap.put(epicFeature.getFeatureId(), epicFeature.getEpicKey());
                }
                if (PropertyValidator.isValid(epicFeature.getSolutionBoardId())) {
                    epicLinkedSolutionBoardsMap.computeIfAbsent(epicFeature.getEpicKey(), k -> new HashSet<>()).add(epicFeature.getSolutionBoardId());
                }
            }
            if (!featureWithEpicMap.isEmpty()) {
                List<ObjectId> featureWithEpicObjIds = featureWithEpicMap.keySet().stream()
                        .filter(PropertyValidator::isValid)
                        .filter(ObjectId::isValid)
                        .map(ObjectId::new).collect(Collectors.toList());
                BasicDBObject featureItemsWhere = new BasicDBObject();
                featureItemsWhere.append("_id", new BasicDBObject("$in", featureWithEpicObjIds));
                featureItemsWhere.append("tenant", tenant);
                List<DBObject> featureItemsPipe = buildItemAggregationPipeline(featureItemsWhere);
                List<Item> featureItems = executeItemAggregation(featureItemsPipe, teamContainerIds, sessionBoardIds);
                teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
                for (Item featureItem : featureItems) {
                    String epicKey = featureWithEpicMap.get(featureItem.getId());
                    if (PropertyValidator.isValid(epicKey) && PropertyValidator.isValid(featureItem.getTeamContainers())) {
                        for (TeamContainer teamContainer : featureItem.getTeamContainers()) {
                            TeamContainer fetchedTeamContainer = teamContainerMap.get(teamContainer.getId());
                            if (PropertyValidator.isValid(fetchedTeamContainer) && PropertyValidator.isValid(fetchedTeamContainer.getContainer()) && PropertyValidator.isValid(fetchedTeamContainer.getContainer().getId())) {
                                String containerId = fetchedTeamContainer.getContainer().getId();
                                // One epic collects the containers of all its features' team
                                // containers. Repeats are allowed; only the best one is used at
                                // 937.
                                epicKeyToContainerIds.computeIfAbsent(epicKey, k -> new ArrayList<>()).add(containerId);
                                containerIds.add(containerId);
                            }
                        }
                    }
                }
            }
            List<ObjectId> solutionBoardLinkedSessionIdObjs = solutionBoardsLinkedSessions.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(ObjectId::new).collect(Collectors.toList());
            Criteria additionalSessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIdObjs).and("tenant").is(tenant);
            Query additionalSessionQuery = Query.query(additionalSessionCriteria);
            additionalSessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
            sessions.addAll(mongoTemplate.find(additionalSessionQuery, Session.class));
            activeSolutionLinkedBoardIds.addAll(sessions.stream().map(Session::getActiveSessionBoard)
                    .distinct().collect(Collectors.toList()));
        }
        long epicSolutionEnd = System.currentTimeMillis();
        LOGGER.debug("Built epic features and linked solution boards in {} ms", epicSolutionEnd - epicSolutionStart);

        for (Session session : sessions) {
            if (PropertyValidator.isValid(session.getId())) {
                sessionMap.put(session.getId(), session);
            }
        }

        // Step 11: Fetch containers
        Criteria containerCriteria = Criteria.where("_id").in(containerIds).and("tenant").is(tenant);
        Query containerQuery = Query.query(containerCriteria);
        containerQuery.fields().include("_id").include("label").include("sequence").include("endDate");
        List<Container> containers = mongoTemplate.find(containerQuery, Container.class);

        if (PropertyValidator.isValid(containers)) {
            for (Container container : containers) {
                containerMap.put(container.getId(), container);
            }
        }

        if (PropertyValidator.isValid(epicKeyToContainerIds)) {
            for (Map.Entry<String, List<String>> entry : epicKeyToContainerIds.entrySet()) {
                String epicKey = entry.getKey();
                List<String> ids = entry.getValue();

                if (PropertyValidator.isValid(ids)) {
                    // For each epic, the container with the greatest sequence wins. Stream.max
                    // keeps the earlier element on ties, so sequences 3, 7, 7 pick the first 7.
                    // The winner's end date becomes the epic's date in itemWithDatesMap and is
                    // read by the enrich calls in step 12.
                    Container best = ids.stream()
                            .map(containerMap::get)
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(Container::getSequence, Comparator.nullsLast(Comparator.naturalOrder())))
                            .orElse(null);

                    if (PropertyValidator.isValid(best)) {
                        itemWithDatesMap.put(epicKey, best.getEndDate());
                        epicLinkedContainersMap.put(epicKey, best);
                    }
                }
            }
        }

        long dependenciesEnrichStart = System.currentTimeMillis();
        // Step 12: Enrich the dependencies of each PI board
        for (Object piBoardWithDependencies : boardWithDependenciesMap.values()) {
            Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
            if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
                Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                String boardSessionId = piBoardWithDependenciesMap.get("boardSessionId").toString();
                Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> itemEntry = iterator.next();
                    String itemId = itemEntry.getKey();
                    Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
                    // A solution-only placeholder is swapped for the ALM dependency map of the
                    // same target item, but only when both sit on the same session board. The ALM
                    // map is stored under its target key, and dependencyMap then points at it for
                    // the checks below.
                    if (dependencyMap.containsKey("isSolutionOnly") && PropertyValidator.isValid(dependencyMap.get("targetItemId")) && PropertyValidator.isValid(dependencyMap.get("sessionBoardId"))) {
                        String targetItemId = (String) dependencyMap.get("targetItemId");
                        String sessionBoardId = (String) dependencyMap.get("sessionBoardId");
                        if (PropertyValidator.isValid(targetItemId) && PropertyValidator.isValid(sessionBoardId) && almDependenciesMap.containsKey(targetItemId)) {
                            Map<String, Object> fetchedDependencyMap = (Map<String, Object>) almDependenciesMap.get(targetItemId);
                            String fetchedSessionBoardId = (String) fetchedDependencyMap.get("sessionBoardId");
                            if (PropertyValidator.isValid(fetchedSessionBoardId) && fetchedSessionBoardId.equalsIgnoreCase(sessionBoardId)) {
                                if (PropertyValidator.isValid(fetchedDependencyMap.get("targetKey"))) {
                                    itemWithDependencies.put(fetchedDependencyMap.get("targetKey").toString(), fetchedDependencyMap);
                                    dependencyMap = fetchedDependencyMap;
                                }
                            }
                        }
                    }
                    // The item is looked up by the entry key first, then by the dependency's
                    // targetItemId.
                    Item item = dependentItemsMap.get(itemId);
                    if (!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
                        String targetItemId = (String) dependencyMap.get("targetItemId");
                        item = dependentItemsMap.get(targetItemId);
                    }
                    // A dependency whose source session differs from this board's session is
                    // dropped from this board.
                    if (PropertyValidator.isValid(dependencyMap.get("sourceSessionId"))) {
                        String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
                        if (PropertyValidator.isValid(sourceSessionId) && !sourceSessionId.equalsIgnoreCase(boardSessionId)) {
                            LOGGER.debug("Dependency id :{} does not belong to session id: {}, removing it.", dependencyMap.get("dependencyId").toString(), boardSessionId);
                            iterator.remove();
                            continue;
                        }
                    }
                    if (PropertyValidator.isValid(item)) {
                        // Every dependency map reaching here must carry "linkOrigin", "linkType"
                        // and "dependencyId". toString on a missing value throws
                        // NullPointerException.
                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString()) && PropertyValidator.isValid(dependencyMap.get("targetTeamContainerId")) && !PropertyValidator.isValid(item.getTeamContainers()) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
                            String targetItemId = dependencyMap.get("targetItemId").toString();
                            // An item with no team containers takes the ALM dependency map for the
                            // same target, and the entry's value is replaced in place.
                            if (targetItemId.equalsIgnoreCase(item.getId()) && !PropertyValidator.isValid(item.getTeamContainers()) && almDependenciesMap.containsKey(targetItemId)) {
                                Map<String, Object> newMap = (Map<String, Object>) almDependenciesMap.get(targetItemId);
                                if (newMap != null) {
                                    itemEntry.setValue(newMap);
                                    dependencyMap = newMap;
                                }
                            }
                        }
                        // First branch: a solution-only flag is cleared when the item's first
                        // board is in this board's session. Second: ALM links whose item has no
                        // boards are archived. Third: items whose first board is in another
                        // session are archived. The archived ones are recorded as missing.
                        if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty() && dependencyMap.containsKey("isSolutionOnly")) {
                            String sessionBoardId = item.getSessionBoards().get(0).getId();
                            SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
                            if (PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(sessionBoardObj.getSession()) && boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
                                dependencyMap.remove("isSolutionOnly");
                            }
                        } else if (!PropertyValidator.isValid(item.getSessionBoards()) && !dependencyMap.containsKey("isSolutionOnly") && "alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
                            dependencyMap.put("isArchive", true);
                            dependencyMap.put("dependencyType", "");
                            String dependencyId = dependencyMap.get("dependencyId").toString();
                            JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                            missingItems.put(jiraItemKey, dependencyMap);
                        } else if (PropertyValidator.isValid(item.getSessionBoards())) {
                            String sessionBoardId = item.getSessionBoards().get(0).getId();
                            SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
                            if (!sessionBoardObj.getSession().getId().equalsIgnoreCase(boardSessionId)) {
                                dependencyMap.put("isArchive", true);
                                dependencyMap.put("dependencyType", "");
                                String dependencyId = dependencyMap.get("dependencyId").toString();
                                JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                                missingItems.put(jiraItemKey, dependencyMap);
                            }
                        }
                        // A reverse link stays only when the item still carries an ItemLink with
                        // that dependency id.
                        if (dependencyMap.containsKey("reverseLink")) {
                            // "reverseLink" must hold a Boolean. A null value throws on unboxing.
                            boolean reverseLink = (boolean) dependencyMap.get("reverseLink");
                            if (reverseLink) {
                                LOGGER.debug("Found reverse link for item with ID: {}", itemId);
                                String dependencyId = (String) dependencyMap.get("dependencyId");
                                if (!PropertyValidator.isValid(item.getItemLinks())) {
                                    LOGGER.debug("Dependency ID :{} is not valid for item with ID: {}", dependencyId, itemId);
                                    iterator.remove();
                                    continue;
                                } else {
                                    ItemLink itemLink = item.getItemLinks().stream()
                                            .filter(l -> dependencyId.equals(l.getId()))
                                            .findFirst()
                                            .orElse(null);

                                    if (itemLink == null) {
                                        iterator.remove();
                                        LOGGER.debug("ItemLink with ID :{} not found, removing it from dependencies list", dependencyId);
                                        continue;
                                    }
                                }
                            }
                        }
                        // Board-level source fields are copied onto every dependency. Status is
                        // copied only when present, while date, icon and URL are always written,
                        // even as null.
                        if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("sourceStatus"))) {
                            dependencyMap.put("sourceStatus", piBoardWithDependenciesMap.get("sourceStatus"));
                            dependencyMap.put("sourceStatusCategory", piBoardWithDependenciesMap.get("sourceStatusCategory"));
                        }
                        dependencyMap.put("targetDate", piBoardWithDependenciesMap.get("targetDate"));
                        dependencyMap.put("sourceIcon", piBoardWithDependenciesMap.get("sourceIcon"));
                        dependencyMap.put("sourceTfsUrl", piBoardWithDependenciesMap.get("sourceTfsUrl"));

                        enrichJiraDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
                    } else {
                        // The item is not found. Links whose linkType is "kendis" are dropped.
                        // Links whose origin is "alm" are kept, marked archived and recorded as
                        // missing.
                        LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in pi boards", itemId);
                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
                            iterator.remove();
                        } else if ("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
                            String dependencyId = dependencyMap.get("dependencyId").toString();
                            JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                            dependencyMap.put("isArchive", true);
                            dependencyMap.put("dependencyType", "");
                            missingItems.put(jiraItemKey, dependencyMap);
                            enrichJiraDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
                        }
                    }
                }
            }
        }
        long dependenciesEnrichEnd = System.currentTimeMillis();
        LOGGER.debug("Dependencies enriched in {} ms", dependenciesEnrichEnd - dependenciesEnrichStart);

        // The values here are the same map objects held in the board maps.
        if (!missingItems.isEmpty()) {
            LOGGER.debug("Missing Items size :{}", missingItems.size());
            fetchJiraMissingItems(missingItems);
        }

        // Builds one view per solution board. Each holds its PI boards keyed by board id, plus
        // "boardTitle" and "acrossBoardDependencies".
        if (PropertyValidator.isValid(solutionBoards)) {
            long solutionBoardsStart = System.currentTimeMillis();
            for (Map.Entry<String, Set<String>> entry : solutionBoardWithPiBoard.entrySet()) {
                String solutionBoardId = entry.getKey();
                Set<String> piBoards = entry.getValue();
                Map<String, Object> piBoardWithDependencies = new HashMap<>();
                Map<String, Object> acrossBoardDependencies = new HashMap<>();
                if (PropertyValidator.isValid(piBoards)) {
                    for (String piBoard : piBoards) {
                        Map<String, Object> piBoardMap = findBoardDataBySessionBoardId(boardWithDependenciesMap, piBoard, solutionBoardId);
                        if (PropertyValidator.isValid(piBoardMap)) {
                            // Copy the board map, copying nested maps one level deep
                            Map<String, Object> copiedMap = new HashMap<>();
                            for (Map.Entry<String, Object> piBoardEntry : piBoardMap.entrySet()) {
                                String key = piBoardEntry.getKey();
                                Object value = piBoardEntry.getValue();
                                // For nested maps, create a new HashMap with the same entries
                                if (value instanceof Map) {
                                    Map<String, Object> innerMap = new HashMap<>((Map<String, Object>) value);
                                    copiedMap.put(key, innerMap);
                                } else {
                                    copiedMap.put(key, value);
                                }
                            }
                            piBoardWithDependencies.put(piBoard, copiedMap);
                            Map<String, Object> itemWithDependencies = (Map<String, Object>) copiedMap.get("dependencies");
                            String boardSessionId = (String) copiedMap.get("boardSessionId");
                            Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> itemEntry = iterator.next();
                                String itemId = itemEntry.getKey();
                                Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
                                Session epicLinkedSession = null;
                                Item item = dependentItemsMap.get(itemId);
                                String sourceKey = (String) dependencyMap.get("sourceKey");
                                // A dependency from an epic is dropped when that epic is linked to
                                // solution boards that do not include this one.
                                if (PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(sourceKey)) {
                                    Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(sourceKey);
                                    if (PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardId)) {
                                        LOGGER.debug("Removing sourceKey :{} epic from dependencies as it is not linked to solution board with ID :{}", sourceKey, solutionBoardId);
                                        iterator.remove();
                                        continue;
                                    }
                                }
                                if (!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
                                    String targetItemId = (String) dependencyMap.get("targetItemId");
                                    item = dependentItemsMap.get(targetItemId);
                                }
                                String targetKey = null;
                                if (PropertyValidator.isValid(dependencyMap.get("targetKey"))) {
                                    targetKey = (String) dependencyMap.get("targetKey");
                                    String epicLinkedSessionId = null;
                                    // This takes the first composite key of the form
                                    // "targetKey::sessionId". HashMap iteration order is
                                    // unspecified, so when one epic sits in several sessions,
                                    // which session supplies the board title is not fixed.
                                    for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
                                        if (epicEntry.getKey().startsWith(targetKey + "::")) {
                                            epicLinkedSessionId = epicEntry.getValue();
                                            break;
                                        }
                                    }
                                    if (PropertyValidator.isValid(epicLinkedSessionId)) {
                                        epicLinkedSession = sessionMap.get(epicLinkedSessionId);
                                    }
                                } else if (PropertyValidator.isValid(item)) {
                                    targetKey = item.getJiraKey();
                                    String epicLinkedSessionId = null;
                                    for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
                                        if (epicEntry.getKey().startsWith(targetKey + "::")) {
                                            epicLinkedSessionId = epicEntry.getValue();
                                            break;
                                        }
                                    }
                                    if (PropertyValidator.isValid(epicLinkedSessionId)) {
                                        epicLinkedSession = sessionMap.get(epicLinkedSessionId);
                                    }
                                }
                                if (PropertyValidator.isValid(epicLinkedSession)) {
                                    dependencyMap.put("targetBoardTitle", epicLinkedSession.getTitle());
                                }
                                // An archived, non-solution-only link survives only when its item
                                // can be placed on a board of this solution. Otherwise it is
                                // removed, or it is recorded as missing.
                                if (dependencyMap.containsKey("isArchive") && !dependencyMap.containsKey("isSolutionOnly")) {
                                    boolean isEpicLinkedSolutionBoard = false;
                                    for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
                                        if (epicEntry.getKey().startsWith(targetKey)) {
                                            isEpicLinkedSolutionBoard = true;
                                            break;
                                        }
                                    }
                                    if (!isEpicLinkedSolutionBoard) {
                                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
                                            LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
                                            iterator.remove();
                                        } else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {
                                            String piBoardId = dependencyMap.get("sessionBoardId").toString();
                                            if (!PropertyValidator.isValid(item)) {
                                                // Values of allSolutionBoardsWithPiSessions are
                                                // session ids, matching the second half of the keys
                                                // built at 794 and 810. The last match wins.
                                                Set<String> solutionLinkedpiBoards = allSolutionBoardsWithPiSessions.get(solutionBoardId);
                                                for (String solutionLinkedpiBoard : solutionLinkedpiBoards) {
                                                    TfsItemKey tfsItemKey = new TfsItemKey(targetKey, solutionLinkedpiBoard);
                                                    if (dependentItemWithJiraKey.containsKey(tfsItemKey)) {
                                                        item = dependentItemWithJiraKey.get(tfsItemKey);
                                                    }
                                                }
                                            }
                                            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
                                                String sessionBoardId = item.getSessionBoards().get(0).getId();
                                                SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
                                                if (PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(piBoardId) && piBoardId.equalsIgnoreCase(sessionBoardObj.getId())) {
                                                    dependencyMap.remove("isArchive");
                                                    enrichJiraDependencyMap(item, new HashMap<>(dependencyMap), itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
                                                    continue;
                                                } else if (sessionBoardIds.contains(sessionBoardObj.getId())) {
                                                    Set<String> piSessions = allSolutionBoardsWithPiSessions.get(solutionBoardId);
                                                    if (PropertyValidator.isValid(piSessions) && piSessions.contains(sessionBoardObj.getSession().getId()) && sessionBoardObj.getSession().getActiveSessionBoard().equalsIgnoreCase(item.getSessionBoards().get(0).getId()) && !boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
                                                        Map<String, Object> acrossBoardDependency = new HashMap<>(dependencyMap);
                                                        acrossBoardDependency.remove("isArchive");
                                                        enrichJiraAcrossBoardDependency(sessionBoardObj.getSession(), acrossBoardDependency, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                        itemEntry.setValue(acrossBoardDependency);
                                                        continue;
                                                    }
                                                }
                                            }
                                            // A link that reached this line and was not placed is
                                            // marked archived and recorded as missing.
                                            String dependencyId = dependencyMap.get("dependencyId").toString();
                                            JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                                            dependencyMap.put("isArchive", true);
                                            dependencyMap.put("dependencyType", "");
                                            missingItems.put(jiraItemKey, dependencyMap);
                                        }
                                    }
                                } else {
                                    if (PropertyValidator.isValid(item)) {
                                        if (PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
                                            String targetSessionId = (String) dependencyMap.get("targetSessionId");
                                            if (PropertyValidator.isValid(targetSessionId) && targetSessionId.equalsIgnoreCase(boardSessionId)) {
                                                // A link whose target session is this board's
                                                // session stays on this board unchanged.
                                                continue;
                                            }
                                        }
                                        // The target's board is taken from the epic's session when
                                        // known, otherwise from the item's first board. A board
                                        // other than this PI board makes it an across-board link.
                                        if ((PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) || epicLinkedSession != null) {
                                            if (PropertyValidator.isValid(epicLinkedSession)) {
                                                if (!epicLinkedSession.getActiveSessionBoard().equalsIgnoreCase(piBoard)) {
                                                    enrichJiraAcrossBoardDependency(epicLinkedSession, dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                    continue;
                                                }
                                            } else {
                                                if (PropertyValidator.isValid(item.getSessionBoards())) {
                                                    String sessionBoardId = item.getSessionBoards().get(0).getId();
                                                    SessionBoard sessionBoard = sessionBoardMap.get(sessionBoardId);
                                                    if (PropertyValidator.isValid(sessionBoard)) {
                                                        sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
                                                        if (!sessionBoard.getId().equalsIgnoreCase(piBoard)) {
                                                            enrichJiraAcrossBoardDependency(sessionBoard.getSession(), dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                            continue;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
                                            String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
                                            String targetSessionId = (String) dependencyMap.get("targetSessionId");
                                            if (PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
                                                Session targetSession = sessionMap.get(targetSessionId);
                                                enrichJiraAcrossBoardDependency(targetSession, dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                            }
                                        }
                                    } else {
                                        if (PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
                                            String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
                                            String targetSessionId = (String) dependencyMap.get("targetSessionId");
                                            if (PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
                                                Session targetSession = sessionMap.get(targetSessionId);
                                                enrichJiraAcrossBoardDependency(targetSession, dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                continue;
                                            }
                                        }
                                        LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in solution boards", itemId);
                                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
                                            boolean isItemLinkedSessionWithinSession = false;
                                            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
                                                SessionBoard sessionBoard = item.getSessionBoards().get(0);
                                                Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
                                                if (PropertyValidator.isValid(solutionLinkedSessionIds)) {
                                                    if (solutionLinkedSessionIds.contains(sessionBoard.getId())) {
                                                        isItemLinkedSessionWithinSession = true;
                                                    }
                                                }
                                            }
                                            if (!isItemLinkedSessionWithinSession) {
                                                LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
                                                iterator.remove();
                                            }
                                        } else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {
                                            boolean isItemLinkedSessionWithinSession = false;
                                            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
                                                SessionBoard sessionBoard = item.getSessionBoards().get(0);
                                                Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
                                                if (PropertyValidator.isValid(solutionLinkedSessionIds)) {
                                                    if (solutionLinkedSessionIds.contains(sessionBoard.getId())) {
                                                        isItemLinkedSessionWithinSession = true;
                                                    }
                                                }
                                            }
                                            if (!isItemLinkedSessionWithinSession) {
                                                if ("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
                                                    String dependencyId = dependencyMap.get("dependencyId").toString();
                                                    JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                                                    dependencyMap.put("isArchive", true);
                                                    dependencyMap.put("dependencyType", "");
                                                    missingItems.put(jiraItemKey, dependencyMap);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This is always found, because the keys of solutionBoardWithPiBoard come only
                    // from solutionBoards at 406.
                    SolutionBoard solutionBoard = solutionBoards.stream().filter(s -> s.getId().equals(solutionBoardId)).findFirst().get();
                    piBoardWithDependencies.put("boardTitle", solutionBoard.getTitle());
                    // Filled by the enrichJiraAcrossBoardDependency calls above, which receive
                    // this map.
                    piBoardWithDependencies.put("acrossBoardDependencies", acrossBoardDependencies);
                    solutionBoardWithDependenciesMap.put(solutionBoardId, piBoardWithDependencies);
                }
            }
            long solutionBoardsEnd = System.currentTimeMillis();
            LOGGER.debug("Processed solution boards in {} ms", solutionBoardsEnd - solutionBoardsStart);
        }

        long solutionBoardWithDependenciesStart = System.currentTimeMillis();
        // Consolidate the dependencies within each solution board
        for (Object solutionBoardWithDependencies : solutionBoardWithDependenciesMap.values()) {
            Map<String, Object> solutionBoardDependenciesMap = (Map<String, Object>) solutionBoardWithDependencies;
            Map<String, Object> acrossBoardDependencies = (Map<String, Object>) solutionBoardDependenciesMap.get("acrossBoardDependencies");
            if (PropertyValidator.isValid(acrossBoardDependencies)) {
                for (Map.Entry<String, Object> entry : solutionBoardDependenciesMap.entrySet()) {
                    // Only keys that look like a 24-character hex ObjectId are PI board entries.
                    // The same map also holds "boardTitle" and "acrossBoardDependencies", whose
                    // values are not board maps and must not be cast as one.
                    if (entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
                        Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
                        if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
                            Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                            Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> itemEntry = iterator.next();
                                String itemId = itemEntry.getKey();
                                Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
                                String targetKey = null;
                                if (PropertyValidator.isValid(dependencyMap.get("targetKey"))) {
                                    targetKey = (String) dependencyMap.get("targetKey");
                                }
                                // A link already listed as across-board is removed from its PI
                                // board, matched by item id or by target key, so it appears only
                                // once.
                                if (acrossBoardDependencies.containsKey(itemId) || acrossBoardDependencies.containsKey(targetKey)) {
                                    iterator.remove();
                                    LOGGER.debug("Found item id :{} in acrossBoardDependencies list, removing it against pi board", itemId);
                                }
                            }
                        }
                    }
                }
            }
            for (Map.Entry<String, Object> solutionBoardEntry : solutionBoardWithDependenciesMap.entrySet()) {
                Map<String, Object> solutionBoardEntryVal = (Map<String, Object>) solutionBoardEntry.getValue();
                for (Map.Entry<String, Object> entry : solutionBoardEntryVal.entrySet()) {
                    if (entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
                        Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
                        Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                        Map<String, Object> consolidatedDependencies = new HashMap<>();
                        for (Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
                            String dependencyKey = dependencyEntry.getKey();
                            Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
                            String targetKey = (String) dependencyMap.get("targetKey");
                            if (PropertyValidator.isValid(targetKey)) {
                                if (PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(targetKey)) {
                                    Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(targetKey);
                                    if (PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardEntry.getKey())) {
                                        dependencyMap.put("isArchive", true);
                                    }
                                }
                                if (!consolidatedDependencies.containsKey(targetKey)) {
                                    consolidatedDependencies.put(targetKey, dependencyMap);
                                } else {
                                    Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
                                    // Check if sessionBoardId values are the same
                                    String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
                                    String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");
                                    String fetchedType = String.valueOf(existingDependency.get("type"));
                                    String depType = String.valueOf(dependencyMap.get("type"));
                                    boolean isFetchedRelated = "Relates to".equalsIgnoreCase(fetchedType);
                                    boolean isFetchedDep = !isFetchedRelated;
                                    boolean isDepRelated = "Relates to".equalsIgnoreCase(depType);
                                    boolean isDepDep = !isDepRelated;
                                    if ((isFetchedRelated && isDepDep) || (isDepRelated && isFetchedDep)) {
                                        // The first entry for a target key is kept under that key.
                                        // A second entry whose category differs ("Relates to"
                                        // against anything else) is kept beside it under the key
                                        // plus "R". For example, "EP-1" holds a blocking link and
                                        // "EP-1R" holds a "Relates to" link. A later entry of a
                                        // differing category replaces what is under the "R" key.
                                        consolidatedDependencies.put(targetKey + "R", dependencyMap);
                                    } else {

                                        // Same session board on both entries. A non-archived entry
                                        // beats an archived one. When neither is archived, the
                                        // "kendis" origin beats "alm". In every other case the
                                        // entry already stored stays.
                                        if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {
                                            // If sessionBoardId is the same, check isArchive condition
                                            boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
                                            boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);

                                            // Only replace if the new one doesn't have isArchive=true
                                            if (isArchiveNew && !isArchiveExisting) {
                                                consolidatedDependencies.put(targetKey, existingDependency);
                                                LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
                                            } else if (isArchiveExisting && !isArchiveNew) {
                                                consolidatedDependencies.put(targetKey, dependencyMap);
                                                LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
                                            } else if (!isArchiveNew && !isArchiveExisting) {
                                                String newOrigin = (String) dependencyMap.get("linkOrigin");
                                                String oldOrigin = (String) existingDependency.get("linkOrigin");
                                                if ("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, existingDependency);
                                                    // keep existing (kendis)
                                                } else if ("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, dependencyMap);
                                                    // keep new (kendis)
                                                }
                                            }
                                            // Otherwise keep existing dependency
                                        } else {
                                            // If sessionBoardId is different, prioritize the one with matching original key
                                            if (entry.getKey().equalsIgnoreCase(existingSessionBoardId)) {
                                                // Existing dependency belongs to the same PI board entry
                                                consolidatedDependencies.put(targetKey, existingDependency);
                                            } else if (entry.getKey().equalsIgnoreCase(newSessionBoardId)) {
                                                // New dependency belongs to the same PI board entry
                                                consolidatedDependencies.put(targetKey, dependencyMap);
                                                LOGGER.debug("Keeping new dependency for targetKey: {} as it belongs to the same solution board", targetKey);
                                            } else {
                                                // Neither matches original, use default logic
                                                boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
                                                boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
                                                String newOrigin = (String) dependencyMap.get("linkOrigin");
                                                String oldOrigin = (String) existingDependency.get("linkOrigin");
                                                if ("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, existingDependency);
                                                    // keep existing (kendis)
                                                } else if ("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, dependencyMap);
                                                    // keep new (kendis)
                                                } else {
                                                    if (isArchiveNew && !isArchiveExisting) {
                                                        consolidatedDependencies.put(targetKey, dependencyMap);
                                                        LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
                                                    } else if (isArchiveExisting && !isArchiveNew) {
                                                        consolidatedDependencies.put(targetKey, existingDependency);
                                                        LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Handle items without targetKey
                                String targetItemId = (String) dependencyMap.get("targetItemId");
                                if (PropertyValidator.isValid(targetItemId)) {
                                    if (!consolidatedDependencies.containsKey(targetItemId)) {
                                        consolidatedDependencies.put(targetItemId, dependencyMap);
                                    } else {
                                        LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
                                    }
                                } else {
                                    // Use original key if no targetKey or targetItemId
                                    consolidatedDependencies.put(dependencyKey, dependencyMap);
                                }
                            }
                        }
                        piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);
                    }
                }
            }
        }
        long solutionBoardWithDependenciesEnd = System.currentTimeMillis();
        LOGGER.debug("Consolidated dependencies for solution boards in {} ms", solutionBoardWithDependenciesEnd - solutionBoardWithDependenciesStart);

        // Also consolidate dependencies in boardWithDependenciesMap
        for (Object piBoardWithDependencies : boardWithDependenciesMap.values()) {
            Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
            if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
                Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                Map<String, Object> consolidatedDependencies = new HashMap<>();
                for (Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
                    String dependencyKey = dependencyEntry.getKey();
                    Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
                    String targetKey = (String) dependencyMap.get("targetKey");
                    String sourceKey = (String) dependencyMap.get("sourceKey");
                    if (PropertyValidator.isValid(targetKey)) {
                        if (!consolidatedDependencies.containsKey(targetKey)) {
                            consolidatedDependencies.put(targetKey, dependencyMap);
                        } else {
                            LOGGER.debug("Removing duplicate dependency for targetKey: {}", targetKey);
                            Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
                            String fetchedType = String.valueOf(existingDependency.get("type"));
                            String depType = String.valueOf(dependencyMap.get("type"));
                            boolean isFetchedRelated = "Relates to".equalsIgnoreCase(fetchedType);
                            boolean isFetchedDep = !isFetchedRelated;
                            boolean isDepRelated = "Relates to".equalsIgnoreCase(depType);
                            boolean isDepDep = !isDepRelated;
                            if ((isFetchedRelated && isDepDep) || (isDepRelated && isFetchedDep)) {
                                consolidatedDependencies.put(targetKey + "R", dependencyMap);
                            } else {

                                // Check if sessionBoardId values are the same
                                String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
                                String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");

                                if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {
                                    boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
                                    boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);

                                    if (!isSolutionNew && isSolutionExisting) {
                                        consolidatedDependencies.put(targetKey, dependencyMap);
                                    } else {
                                        // If sessionBoardId is the same, check isArchive condition
                                        boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
                                        boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);

                                        // Only replace if the new one doesn't have isArchive=true
                                        if (isArchiveNew && !isArchiveExisting) {
                                            consolidatedDependencies.put(targetKey, existingDependency);
                                            LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
                                        } else if (isArchiveExisting && !isArchiveNew) {
                                            consolidatedDependencies.put(targetKey, dependencyMap);
                                            LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
                                        } else {
                                            String newOrigin = (String) dependencyMap.get("linkOrigin");
                                            String oldOrigin = (String) existingDependency.get("linkOrigin");
                                            if ("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {
                                                consolidatedDependencies.put(targetKey, existingDependency);
                                                // keep existing (kendis)
                                            } else if ("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                                                consolidatedDependencies.put(targetKey, dependencyMap);
                                                // keep new (kendis)
                                            }
                                        }
                                    }

                                } else {
                                    boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
                                    boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);

                                    // An entry on another board replaces the stored one only when
                                    // the stored one is solution-only and the new one is not.
                                    if (!isSolutionNew && isSolutionExisting) {
                                        consolidatedDependencies.put(targetKey, dependencyMap);
                                    } else {
                                        LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only", targetKey);
                                    }
                                }
                            }
                        }
                    } else {
                        // Handle items without targetKey
                        String targetItemId = (String) dependencyMap.get("targetItemId");
                        if (PropertyValidator.isValid(targetItemId)) {
                            if (!consolidatedDependencies.containsKey(targetItemId)) {
                                consolidatedDependencies.put(targetItemId, dependencyMap);
                            } else {
                                LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
                            }
                        } else {
                            // Use original key if no targetKey or targetItemId
                            consolidatedDependencies.put(dependencyKey, dependencyMap);
                        }
                    }
                }
                piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);
            }
        }

        // The solution-board view is nested one level down under its own key.
        solutionBoardWithPiBoardMap.put("solutionBoardWithDependenciesMap", solutionBoardWithDependenciesMap);

        // Step 13: Merge dependencies for the same pi board
        LOGGER.debug("Merging dependencies for the same PI board");
        long mergeStart = System.currentTimeMillis();

        LOGGER.debug("Consolidated dependencies for PI boards and solution boards in time {} ms", mergeStart - solutionBoardWithDependenciesEnd);
        Map<String, Object> mergedBoardWithDependenciesMap = mergeDependenciesForSamePiBoard(boardWithDependenciesMap);
        long mergeEnd = System.currentTimeMillis();
        LOGGER.debug("Merging completed in {} ms", mergeEnd - mergeStart);

        // Step 14: Sort board with dependencies by creation date
        LOGGER.debug("Sorting board with dependencies by creation date");
        long sortStart = System.currentTimeMillis();
        Map<String, Object> sortedBoardWithDependenciesMap = sortBoardWithDependenciesByCreationDate(mergedBoardWithDependenciesMap);
        long sortEnd = System.currentTimeMillis();
        LOGGER.debug("Sorting completed in {} ms", sortEnd - sortStart);

        // The solution view is returned only when solution boards were found. The PI-board view is
        // always returned.
        if (PropertyValidator.isValid(solutionBoards)) {
            response.put("solutionBoardWithPiBoardMap", solutionBoardWithPiBoardMap);
        }
        response.put("boardWithDependenciesMap", sortedBoardWithDependenciesMap);

        long totalTime = System.currentTimeMillis() - startTime;
        LOGGER.debug("Successfully completed fetchDependencies for Jira Key: {} in {} ms", jiraKey, totalTime);
        return response;
    }

}
