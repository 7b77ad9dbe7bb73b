package com.bradevan.safe.service;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
    @Autowired
    private ItemTypeRepository itemTypeRepository;
    @Autowired
    private BaseItemRepository baseItemRepository;
    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private AuditLogRepository auditLogRepository;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;
    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    private Boolean verifyItemsToExclude(Item item, Map<String, Object> excludeItemsData) {

        try {
            if (!PropertyValidator.isValid(item) || !PropertyValidator.isValid(item.getStatus())
                    || !PropertyValidator.isValid(item.getStatus().getCategory())
                    || item.getStatus().getCategory().equals("Misc")) {
                // Items without a status category, or in the "Misc" category, are never kept, even
                // when no exclude data is given.
                return false;
            } else {

                if (!PropertyValidator.isValid(excludeItemsData)) {
                    // With no exclude data, every item that passed the status check is kept.
                    return true;
                } else {

                    ArrayList<HashMap<String, String>> featurePlan = (ArrayList<HashMap<String, String>>) excludeItemsData
                            .get("featurePlan");

                    // A featurePlan with exactly two entries returns false for every item, user
                    // stories included, before any per-type rule runs.
                    if (PropertyValidator.isValid(featurePlan) && featurePlan.size() == 2) {
                        return false;
                    }

                    if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
                        // Gets Feature Issue Types Exclude Map from Exclude data.
                        HashMap<String, String> featuresIssueType = (HashMap<String, String>) excludeItemsData.get("featuresIssueType");

                        ArrayList<Map<String, String>> cardTypes = (ArrayList<Map<String, String>>) excludeItemsData.get("cardType");

                        int cardTypeIndex = -1;
                        int cardTypeFeatureIndex = -1;

                        if (PropertyValidator.isValid(cardTypes)) {
                            for (int i = 0; i < cardTypes.size(); i++) {

                                Map<String, String> cardType = cardTypes.get(i);

                                // Feature
                                if (cardType.get("title").equals("Feature")) {
                                    cardTypeFeatureIndex = i;
                                } else if (PropertyValidator.isValid(item.getIssueType()) && cardType.get("title").equals(item.getIssueType().getTitle())) {
                                    cardTypeIndex = i;
                                }

                            }
                        }

                        // Gets Feature Status Exclude Map from Exclude data.
                        HashMap<String, String> statusExclusionMap = (HashMap<String, String>) excludeItemsData.get("featuresStatus");

                        // Verifies Status Exclude values
                        Boolean statusExclusion = PropertyValidator.isValid(statusExclusionMap)
                                && PropertyValidator.isValid(statusExclusionMap.get(item.getStatus().getTitle()));

                        // Returns true (kept) only when all three groups hold. First, the item's
                        // Jira or TFS issue type is not in the featuresIssueType map. Second, its
                        // status title is not in featuresStatus. Third, its card type is not
                        // filtered: the issue type has no matching cardType entry, or it is
                        // archived, or the item has no issue type and no "Feature" card type is
                        // listed. Each map lookup comes after the check that the map exists, so a
                        // missing map never gets a lookup. When both a Jira id and a TFS type are
                        // set, one of them being absent from the map is enough.
                        if (((!PropertyValidator.isValid(item.getJiraIssueTypeId())
                                && !PropertyValidator.isValid(item.getTfsItemType()))
                                || !PropertyValidator.isValid(excludeItemsData.get("featuresIssueType"))
                                || (PropertyValidator.isValid(item.getJiraIssueTypeId())
                                && !PropertyValidator.isValid(featuresIssueType.get(item.getJiraIssueTypeId().toString())))
                                || (PropertyValidator.isValid(item.getTfsItemType())
                                && !PropertyValidator.isValid(featuresIssueType.get(item.getTfsItemType().toString()))))
                                && (!PropertyValidator.isValid(excludeItemsData.get("featuresStatus"))
                                || (PropertyValidator.isValid(excludeItemsData.get("featuresStatus")) && !statusExclusion))
                                && ((PropertyValidator.isValid(item.getIssueType()) && cardTypeIndex == -1)
                                || (PropertyValidator.isValid(item.getIssueType()) && item.getIssueType().isArchive())
                                || (!PropertyValidator.isValid(item.getIssueType()) && cardTypeFeatureIndex == -1))) {
                            return true;
                        }

                    } else if (PropertyValidator.isValid(item) && item.getType().equals("UserStory")) {

                        ArrayList<HashMap<String, String>> storyPlan = (ArrayList<HashMap<String, String>>) excludeItemsData
                                .get("storyPlan");

                        if (PropertyValidator.isValid(storyPlan)) {
                            // Likewise, a storyPlan with exactly two entries excludes every user
                            // story.
                            if (storyPlan.size() == 2) {
                                return false;
                            }

                            Boolean isItemPlanned = false;
                            int indexOfPlannedStroy = -1;
                            if (PropertyValidator.isValid(item.getTeamContainers())) {
                                for (int i = 0; i < item.getTeamContainers().size(); i++) {

                                    TeamContainer tc = item.getTeamContainers().get(i);
                                    // A story counts as planned when any team container has both a
                                    // team and a container. Only the first such container is
                                    // needed.
                                    if (PropertyValidator.isValid(tc.getTeam()) && PropertyValidator.isValid(tc.getContainer())) {
                                        indexOfPlannedStroy = i;
                                        break;
                                    }
                                }
                            }

                            // Determine whether item is planned or not.
                            isItemPlanned = indexOfPlannedStroy > -1 ? true : false;

                            // Finding indices for both planned and unplanned user story exclusion filters
                            int indexOfUnplannedStroyExclusion = -1;
                            int indexOfPlannedStroyExclusion = -1;
                            for (int i = 0; i < storyPlan.size(); i++) {

                                HashMap<String, String> exclusionStoryEntry = storyPlan.get(i);

                                // Plan entries are matched by their "id" only. Entries with other
                                // ids, or with no id, are ignored.
                                if (PropertyValidator.isValid(exclusionStoryEntry.get("id"))) {
                                    if (exclusionStoryEntry.get("id").equals("unplanned")) {

                                        indexOfUnplannedStroyExclusion = i;
                                    } else if (exclusionStoryEntry.get("id").equals("planned")) {
                                        indexOfPlannedStroyExclusion = i;
                                    }

                                }
                            }

                            // If unplanned filter exist and story is unplanned,
                            if (indexOfUnplannedStroyExclusion > -1 && !isItemPlanned) {
                                // Returning false excludes the story, and the issue-type and
                                // status checks below are not reached.
                                return false;
                            }

                            // If planned filter exists and story is planned,
                            if (indexOfPlannedStroyExclusion > -1 && isItemPlanned) {
                                return false;
                            }

                        }

                        // -------------- User Story Issue Types -----------------------------
                        // Gets User Story Issue Types Exclude Map from Exclude data.
                        HashMap<String, String> storyIssueType = (HashMap<String, String>) excludeItemsData.get("storyIssueType");

                        // -------------- User Story Status -----------------------------
                        // Gets User Story Status Exclude Map from Exclude data.
                        HashMap<String, String> statusExclusionMap = (HashMap<String, String>) excludeItemsData.get("storyStatus");

                        // Verifies User Story Status Exclude values
                        Boolean statusExclusion = PropertyValidator.isValid(statusExclusionMap)
                                && PropertyValidator.isValid(statusExclusionMap.get(item.getStatus().getTitle()));

                        // Same rule as for features but without the card-type group. The story is
                        // kept only when its issue type is absent from storyIssueType and its
                        // status title is absent from storyStatus.
                        if (((!PropertyValidator.isValid(item.getJiraIssueTypeId())
                                && !PropertyValidator.isValid(item.getTfsItemType()))
                                || !PropertyValidator.isValid(excludeItemsData.get("storyIssueType"))
                                || (PropertyValidator.isValid(item.getJiraIssueTypeId())
                                && !PropertyValidator.isValid(storyIssueType.get(item.getJiraIssueTypeId().toString())))
                                || (PropertyValidator.isValid(item.getTfsItemType())
                                && !PropertyValidator.isValid(storyIssueType.get(item.getTfsItemType().toString()))))
                                && (!PropertyValidator.isValid(excludeItemsData.get("storyStatus"))
                                || (PropertyValidator.isValid(excludeItemsData.get("storyStatus")) && !statusExclusion))) {
                            return true;
                        }

                    }
                }
            }
        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);

                // Any failure while reading the exclude data leaves the item included rather than
                // excluded. Examples are a wrongly typed entry, a card type without a title, or an
                // item with no type.
                return true;
        }

        // Reached when an exclusion rule matched. Also reached when exclude data is present and
        // the item type is neither "Feature" nor "UserStory", so such items are always excluded
        // once any exclude data is given.
        return false;
    }

    /**
     * Creates an objective group, or returns the existing one for the same session, team and type.
     * It then links the group to a custom view when the meta names one, and sends the group
     * through PushSender.
     */
    @Override

    @Transactional
    public BaseItem createObjectiveGroup(BaseItem baseItem) throws Exception {
        HashMap<String, Object> pushJson = new HashMap<>();
        HashMap<String, Object> pushMeta = new HashMap<>();
        AuditLog auditLogEntry = new AuditLog();
        Gson gson = new GsonBuilder()
                .addSerializationExclusionStrategy(new PushInclusionStrategy())
                .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                .create();
        ObjectMapper mapper = new ObjectMapper();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };
        if (PropertyValidator.isValid(baseItem.getMetaMap())) {
            pushMeta = gson.fromJson(baseItem.getMetaMap(), T.getType());
        }
        // The metaMap must carry sessionId and teamId. Without them these lookups throw before
        // anything is saved.
        String sessionId = pushMeta.get("sessionId").toString();
        String viewId = null;
        if (pushMeta.containsKey("viewId"))
            viewId = (String) pushMeta.get("viewId");
        String collectionId = (String) pushMeta.getOrDefault("collectionId",
                null);

        ItemType itemType = itemTypeRepository.findByTitle(EnumKendis.GROUP_OBJECTIVE.getCode());

        if (itemType == null) {
            ItemType type = new ItemType();
            type.setTitle(EnumKendis.GROUP_OBJECTIVE.getCode());
            itemType = itemTypeRepository.save(type);
        }
        baseItem.setItemType(itemType);
        String teamId = pushMeta.get("teamId").toString();
        BaseItem objectiveGroup;
        // Gson reads JSON numbers into a Map<String, Object> as Double, so a numeric team id 0
        // arrives as "0.0", while a string "0" stays "0". Both take the custom-objective path.
        if (teamId.equals("0") || teamId.equals("0.0")) {
            for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
                if (PropertyValidator.isValid(baseItemLink)
                        && !PropertyValidator.isValid(baseItemLink.getLinkType())) {
                    baseItemLink.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
                }
            }
            // Links are saved before the item that holds them. Links with no link type were
            // defaulted to SESSION_LINK_OBJECTIVE just above.
            baseItemLinkRepository.save(baseItem.getBaseItemLinks());
            objectiveGroup = baseItemRepository.save(baseItem);
            auditLogEntry.setEventType("CUSTOM_OBJECTIVE_ADD");
            auditLogEntry.setEventText("Custom Objective " + baseItem.getTitle() + " added");
            auditLogEntry.setSessionId(sessionId);
            auditLogRepository.save(auditLogEntry);
        } else {
            // Only one group is kept per session, team and type. When one is found, the incoming
            // baseItem is not saved and the stored group is returned instead.
            BaseItemLink groupLink = baseItemLinkRepository.findBySessionIdAndTeamIdAndType(sessionId, teamId,
                    baseItem.getType());
            // If Link does not exists, it will create New.
            if (!PropertyValidator.isValid(groupLink)) {
                for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(baseItemLink)
                            && !PropertyValidator.isValid(baseItemLink.getLinkType())) {
                        baseItemLink.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
                    }
                }
                baseItemLinkRepository.save(baseItem.getBaseItemLinks());
                objectiveGroup = baseItemRepository.save(baseItem);
                Team team = teamRepository.findOne(teamId);
                // The audit entry is written only when the team id resolves to a team.
                if (PropertyValidator.isValid(team)) {
                    auditLogEntry.setEventType("OBJECTIVE_TEAM_GROUP_ADD");
                    auditLogEntry.setEventText("Objective for Team " + team.getTitle() + " added");
                    auditLogEntry.setSessionId(sessionId);
                    auditLogRepository.save(auditLogEntry);
                }
            } else {
                List<BaseItemLink> baseItemLinks = new ArrayList<>();
                baseItemLinks.add(groupLink);
                List<BaseItem> objGroupList = fetchObjectives(false, sessionId, true, baseItemLinks, null, false, null, null);
                // fetchObjectives is given only the existing link, so its first result is taken as
                // that group.
                objectiveGroup = objGroupList.get(0);
            }
        }


        // Linking to Custom View and Collection if required
        if (PropertyValidator.isValid(viewId)) {
            ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);
            if (PropertyValidator.isValid(customView)) {
                ArrayList<BaseItemLink> itemLinks = new ArrayList<>();

                if (customView.getBaseItemLinks() == null) {
                    customView.setBaseItemLinks(new ArrayList<>());
                }
                // Two links are made in opposite directions: one on the view pointing at the
                // group, one on the group pointing at the view. Each gets a fresh ObjectId.
                BaseItemLink link = new BaseItemLink();
                link.setId(ObjectId.get().toString());
                link.setType("objective-group");
                link.setBaseItemId(objectiveGroup.getId());

                itemLinks.add(link);
                customView.getBaseItemLinks().add(link);  // Linking this Objective Group to Custom View

                if (objectiveGroup.getBaseItemLinks() == null) {
                    objectiveGroup.setBaseItemLinks(new ArrayList<>());
                }

                link = new BaseItemLink();
                link.setId(ObjectId.get().toString());
                link.setType("custom-view");
                link.setBaseItemId(customView.getId());
                itemLinks.add(link);
                objectiveGroup.getBaseItemLinks().add(link); // Linking Custom View to this Objective Group

                if (PropertyValidator.isValid(collectionId)) {
                    if (!PropertyValidator.isValid(customView.getLinkedCollections())) {
                        customView.setLinkedCollections(new ArrayList<>());
                    }
                    // A collection id is added to the view only once.
                    if (!customView.getLinkedCollections().contains(collectionId)) {
                        customView.getLinkedCollections().add(collectionId);
                    }
                }

                // Links are saved first, then the group and the view that reference them.
                baseItemLinkRepository.save(itemLinks);
                baseItemRepository.save(objectiveGroup);
                objectiveCustomViewRepository.save(customView);
            }
        }
        // metaMap is sent only when meta was given, and its event is set to NEW_OBJECTIVES.
        if (!pushMeta.isEmpty()) {
            pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
            pushJson.put("metaMap", gson.toJson(pushMeta));
        }
        pushJson.put("push", "Self");
        pushJson.put("action", "createObjectiveGroup");
        // The group is written by Jackson, so PushInclusionStrategy, a Gson strategy, does not
        // filter it; that strategy only shapes metaMap.
        pushJson.put("data", objectiveGroup);
        try {
            PushSender.sendMsg(mapper.writeValueAsString(pushJson));
        } catch (JsonProcessingException e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
        }

        return objectiveGroup;
    }

    /**
     * Returns {"objectiveGroups": list}: the session's groups filtered for one item, found by id,
     * Jira key or TFS id, against the teams of the session's active board. No matching item gives
     * an empty list. KendisException passes through unchanged. Any other failure, such as an
     * unknown session or a malformed board id, becomes a KendisException.
     */
    @Override
    public HashMap<String, Object> loadObjectivesListBySessionIdAndItemId(String sessionId, String itemId, String jiraKey, String tfsId) {
        try {
            HashMap<String, Object> responseData = new HashMap<>();

            LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);
            List<BaseItem> objectiveGroupList = new ArrayList<>();
            List<BaseItem> filteredGroupList = new ArrayList<>();
            List<String> teamsList = new ArrayList<>();
            Session session = sessionRepository.findById(sessionId);
            Query query = new Query();

            // The active board id must be a 24-character hex ObjectId string. Otherwise the
            // constructor throws and the call ends in KendisException.
            query.addCriteria(Criteria.where("_id").is(new ObjectId(session.getActiveSessionBoard())));
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);


            // A missing board, or one without teams, leaves teamsList empty rather than failing.
            if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getTeams()) &&
                    sessionBoard.getTeams().size() > 0) {
                for (Team team : sessionBoard.getTeams()) {
                    teamsList.add(team.getId());
                }
            }
            Item item = itemRepository.findByIdOrJiraKeyOrTfsId(itemId, jiraKey, tfsId);
            if (PropertyValidator.isValid(item)) {

                objectiveGroupList = fetchObjectives(false, sessionId, true, null, null, false, null, null);
                filteredGroupList = filteredObjectivesGroupsList(objectiveGroupList, sessionId, jiraKey, tfsId, itemId, teamsList);
            }

            LOGGER.debug("Preparing Response Data");
            responseData.put("objectiveGroups", filteredGroupList);

            return responseData;
        } catch (KendisException e) {
            throw e;
        } catch (Exception e) {
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    /**
     * Like loadObjectivesListBySessionIdAndItemId, but the groups come from the stored snapshot of
     * the given board instead of fetchObjectives. Teams come from that board rather than the
     * session's active one. The declared JsonProcessingException never leaves the method, since
     * every failure is wrapped in KendisException.
     */
    @Override
    public HashMap<String, Object> loadOldStateObjectivesListBySessionIdAndItemId(String sessionId, String sessionBoardId, String itemId, String jiraKey, String tfsId) throws JsonProcessingException {
        try {

            HashMap<String, Object> responseData = new HashMap<>();

            LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);
            List<BaseItem> objectiveGroupList = new ArrayList<>();
            List<BaseItem> filteredGroupList = new ArrayList<>();
            List<String> teamsList = new ArrayList<>();
            Query query = new Query();

            query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);


            if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getTeams()) &&
                    sessionBoard.getTeams().size() > 0) {
                for (Team team : sessionBoard.getTeams()) {
                    teamsList.add(team.getId());
                }
            }
            Item item = itemRepository.findByIdOrJiraKeyOrTfsId(itemId, jiraKey, tfsId);
            if (PropertyValidator.isValid(item)) {
                ObjectMapper mapper = new ObjectMapper();
                // The key is built from the board id: for board id X it reads
                // "old_state_objectives_X". Each stored group map is then converted back into a
                // BaseItem.
                String objectives = MongoSyncUtils.retrieveData("old_state_objectives_" + sessionBoardId, mongoConfig);
                HashMap<String, Object> objectivesData = mapper.readValue(objectives, HashMap.class);
                List<LinkedHashMap<String, Object>> objectiveGroupListData = (List<LinkedHashMap<String, Object>>) objectivesData.get("objectiveGroups");
                for (LinkedHashMap<String, Object> objGrp : objectiveGroupListData) {
                    BaseItem baseItem = mapper.convertValue(objGrp, BaseItem.class);
                    objectiveGroupList.add(baseItem);
                }
                filteredGroupList = filteredObjectivesGroupsList(objectiveGroupList, sessionId, jiraKey, tfsId, itemId, teamsList);
            }

            LOGGER.debug("Preparing Response Data");
            responseData.put("objectiveGroups", filteredGroupList);

            return responseData;
        } catch (KendisException e) {
            throw e;
        } catch (Exception e) {
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    /**
     * Walks objectives and KRs level by level from the given ids. It marks the group each one
     * belongs to with includeInFilter when its time-period field has a selectedYear contained in
     * years and a title contained in uniqueTags. parentGroupMap must map each starting id to its
     * group; ids without an entry are skipped along with their children. Committed objectives are
     * checked only when byObjectives is true, KRs only when byKrs is true. A group is never set
     * back to false here.
     */
    private void applyTimePeriodFilterOnObjectives(List<String> baseItemLinks,
                                                   List<Integer> years, List<String> uniqueTags, HashMap<String, BaseItem> parentGroupMap, String objTimePeriodFieldId,
                                                   String krTimePeriodFieldId, Boolean byObjectives, Boolean byKrs) {
        List<BaseItem> baseItems = baseItemRepository.findByIdIn(baseItemLinks);
        if (PropertyValidator.isValid(baseItems)) {
            ArrayList<String> subBaseItemIds = new ArrayList<String>();
            for (BaseItem baseItem : baseItems) {
                if (baseItem.getTitle().equals("onj")) {
                    LOGGER.debug("name : " + baseItem.getTitle());
                }

                LOGGER.debug("name : " + baseItem.getTitle());
                BaseItem parentGroup = parentGroupMap.get(baseItem.getId());
                if (PropertyValidator.isValid(parentGroup)) {
                    if (baseItem.getType().equals("Objective-Committed")) {
                        if (byObjectives) {
                            if (PropertyValidator.isValid(baseItem.getFields())) {
                                if (baseItem.getFields().containsKey(objTimePeriodFieldId)) {
                                    Map<String, Object> valueMap = (Map<String, Object>) baseItem.getFields()
                                            .get(objTimePeriodFieldId);
                                    Integer selectedYear = (Integer) valueMap.get("selectedYear");
                                    String tag = (String) valueMap.get("title");
                                    if (years.contains(selectedYear) && uniqueTags.contains(tag)) {
                                        parentGroup.setIncludeInFilter(true);
                                    }
                                }
                            }
                        }
                    } else if (baseItem.getType().equals("KR")) {
                        if (byKrs) {
                            if (PropertyValidator.isValid(baseItem.getFields())) {
                                if (baseItem.getFields().containsKey(krTimePeriodFieldId)) {
                                    Map<String, Object> valueMap = (Map<String, Object>) baseItem.getFields()
                                            .get(krTimePeriodFieldId);
                                    Integer selectedYear = (Integer) valueMap.get("selectedYear");
                                    String tag = (String) valueMap.get("title");
                                    if (years.contains(selectedYear) && uniqueTags.contains(tag)) {
                                        parentGroup.setIncludeInFilter(true);
                                    }
                                }
                            }
                        }
                    }
                    if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                        for (BaseItemLink itemLink : baseItem.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(itemLink)
                                    && PropertyValidator.isValid(itemLink.getLinkType())) {
                                if (itemLink.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
                                        || itemLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
                                    subBaseItemIds.add(itemLink.getBaseItemId());
                                    // Children reached through CHILD_OBJECTIVE or PARENT_OKR links
                                    // inherit this item's group, so a match deep in the tree still
                                    // marks the group at the top.
                                    parentGroupMap.put(itemLink.getBaseItemId(), parentGroup);
                                }

                            }
                        }
                    }

                }
            }
            // Recursion stops at the first level whose items carry no such links.
            if (PropertyValidator.isValid(subBaseItemIds)) {
                applyTimePeriodFilterOnObjectives(subBaseItemIds, years, uniqueTags, parentGroupMap,
                        objTimePeriodFieldId, krTimePeriodFieldId, byObjectives, byKrs);
            }
        }
    }

}
