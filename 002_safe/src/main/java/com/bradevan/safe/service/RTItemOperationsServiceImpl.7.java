package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.enums.EnumBaseItemLinkTypes;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * The Class RTItemOperationsServiceImpl.
 */
@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);

    /** The session repository. */
    @Autowired
    private SessionRepository sessionRepository;

    /** The backlog item repository. */
    @Autowired
    private BacklogItemRepository backlogItemRepository;

    /** The item repository. */
    @Autowired
    private ItemRepository itemRepository;

    /** The work space repository. */
    @Autowired
    private WorkSpaceRepository workSpaceRepository;


    /** The repository. */
    @Autowired
    private MongoTemplate mongoTemplate;

    /** The roadmap section repository. */
    @Autowired
    private RoadmapSectionRepository roadmapSectionRepository;

    /**
     * Remove a roadmap section relation from all backlog items.
     *
     * @param sectionId the section id to remove
     */
    @Override
    public void removeSectionRelation(String sectionId) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("sectionRelations.baseItemId").is(sectionId));

        Update update = new Update();
        // $pull drops every element of sectionRelations whose baseItemId matches. updateMulti
        // applies this to all matching items of the current tenant as separate document writes.
        update.pull("sectionRelations", new BasicDBObject("baseItemId", sectionId));
        mongoTemplate.updateMulti(query, update, BacklogItem.class);
    }

    /**
     * Reassign section relations from old section id to new section id on all backlog items.
     *
     * @param oldSectionId source section id
     * @param newSectionId target section id
     */
    @Override
    public void reassignSectionRelation(String oldSectionId, String newSectionId) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("sectionRelations.baseItemId").is(oldSectionId));

        // Full documents are loaded and saved back whole, so each save writes every field of the
        // item.
        List<BacklogItem> items = mongoTemplate.find(query, BacklogItem.class);
        for (BacklogItem item : items) {
            // This guards against a null list even though the query matched on sectionRelations.
            if (item.getSectionRelations() == null) continue;
            boolean changed = false;
            // Every link with the old id is rewritten, not only the first, and the item is saved
            // only if at least one changed.
            for (BaseItemLink rel : item.getSectionRelations()) {
                if (oldSectionId.equals(rel.getBaseItemId())) {
                    rel.setBaseItemId(newSectionId);
                    changed = true;
                }
            }
            if (changed) {
                mongoTemplate.save(item);
            }
        }
    }

    /**
     * Adds the item field.
     *
     * @param rtItemsOperationsDTO the rt items operations dto
     * @return the backlog item
     */
    private BacklogItem addItemField(RTItemsOperationsDTO rtItemsOperationsDTO)  {
        if (!PropertyValidator.isValid(rtItemsOperationsDTO.getCollectionId())
                || !PropertyValidator.isValid(rtItemsOperationsDTO.getItemId())
                || !PropertyValidator.isValid(rtItemsOperationsDTO.getFieldName())) {
            throw new KendisException("Invalid Parameters");
        }

        BacklogItem backlogItem = backlogItemRepository.findById(rtItemsOperationsDTO.getItemId());

        if (!PropertyValidator.isValid(backlogItem)) {
            LOGGER.debug("Invalid Backlog Item");
            throw new KendisException("Invalid Backlog Item");
        }

        // Only "sectionRelations" is supported. Any other field name throws at the end of the
        // method.
        if ("sectionRelations".equals(rtItemsOperationsDTO.getFieldName())) {
            List<BaseItemLink> sectionRelations = backlogItem.getSectionRelations();

            // A missing list is treated as empty so that adding a first relation works.
            if (sectionRelations == null) {
                sectionRelations = new ArrayList<>();
            }

            // The map holds only attached sections that still exist in roadmapSection, so the
            // "already attached" check below ignores links to deleted sections.
            Map<String, RoadmapSection> currentSectionMap = roadmapSectionRepository.findAllByIdIn(sectionRelations.stream()
                    .map(BaseItemLink::getBaseItemId)
                    .collect(Collectors.toList())).stream()
                    .collect(Collectors.toMap(BaseEntity::getId, roadmapSection -> roadmapSection));

            // Validate section IDs against roadmapSection collection
            validateSectionIds(rtItemsOperationsDTO.getSourceFieldId(), rtItemsOperationsDTO.getDestinationFieldId());

            // The branch order matters: the duplicate check comes first, then both ids empty, then
            // add (destination only), then remove (source only), and otherwise move.
            if (PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())
                    && currentSectionMap.containsKey(rtItemsOperationsDTO.getDestinationFieldId())) {
                LOGGER.debug("Section is already attached");
                throw new KendisException("Section is already attached");
            } else if(!PropertyValidator.isValid(rtItemsOperationsDTO.getSourceFieldId())
                    && !PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())) {
                throw new KendisException("Invalid Params");
            } else if (!PropertyValidator.isValid(rtItemsOperationsDTO.getSourceFieldId())) {
                // Add new section relation
                BaseItemLink baseItemLink = new BaseItemLink();
                baseItemLink.setBaseItemId(rtItemsOperationsDTO.getDestinationFieldId());
                baseItemLink.setLinkType(EnumBaseItemLinkTypes.ITEM_TO_ROADMAP_SECTION.getLinkType());
                sectionRelations.add(baseItemLink);
            } else if (!PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())) {
                // Remove section relation
                sectionRelations.removeIf(section -> section.getBaseItemId()
                        .equals(rtItemsOperationsDTO.getSourceFieldId()));
            } else {
                // Update section relation
                sectionRelations.stream()
                        .filter(section -> section.getBaseItemId().equals(rtItemsOperationsDTO.getSourceFieldId()))
                        .findFirst()
                        .ifPresent(baseItemLink -> baseItemLink.setBaseItemId(rtItemsOperationsDTO.getDestinationFieldId()));
            }

            // Update section relations in backlog item
            backlogItem.setSectionRelations(sectionRelations);

            LOGGER.debug("Going to save backlog item id{}", backlogItem.getId());
            // The item is saved on every successful branch, even when the move changed nothing.
            return backlogItemRepository.save(backlogItem);

        } else {
            throw new KendisException("Invalid Field Name");
        }

    }

    /**
     * Validates that section IDs exist in the roadmapSection collection.
     *
     * @param sourceFieldId      the source field id (old section)
     * @param destinationFieldId the destination field id (new section)
     * @throws KendisException if any section ID doesn't exist in DB
     */
    private void validateSectionIds(String sourceFieldId, String destinationFieldId) {
        List<String> sectionIdsToValidate = new ArrayList<>();

        if (PropertyValidator.isValid(sourceFieldId)) {
            sectionIdsToValidate.add(sourceFieldId);
        }

        if (PropertyValidator.isValid(destinationFieldId)) {
            sectionIdsToValidate.add(destinationFieldId);
        }

        // With no ids to check, this returns without querying.
        if (sectionIdsToValidate.isEmpty()) {
            return;
        }

        // Fetch existing sections from DB
        List<RoadmapSection> existingSections = roadmapSectionRepository.findAllByIdIn(sectionIdsToValidate);
        Set<String> existingSectionIds = existingSections.stream()
                .map(RoadmapSection::getId)
                .collect(java.util.stream.Collectors.toSet());

        // Validate each section ID
        for (String sectionId : sectionIdsToValidate) {
            // The first id missing from roadmapSection throws. If source and destination are the
            // same id, it is checked twice against the same set.
            if (!existingSectionIds.contains(sectionId)) {
                LOGGER.error("Section ID {} does not exist in roadmapSection collection", sectionId);
                throw new KendisException("Section with ID '" + sectionId + "' does not exist");
            }
        }

        LOGGER.debug("Successfully validated section IDs: {}", sectionIdsToValidate);
    }

    /**
     * Validate milestone section IDs exist in the roadmapSection collection.
     *
     * @param sectionIds list of section IDs to validate
     * @throws KendisException if any section ID doesn't exist in DB
     */
    private void validateMilestoneSectionIds(List<String> sectionIds) {
        // A null or empty list skips the query entirely.
        if (sectionIds == null || sectionIds.isEmpty()) {
            return;
        }

        // Fetch existing sections from DB
        List<RoadmapSection> existingSections = roadmapSectionRepository.findAllByIdIn(sectionIds);
        Set<String> existingSectionIds = existingSections.stream()
                .map(RoadmapSection::getId)
                .collect(Collectors.toSet());

        // Validate each section ID
        for (String sectionId : sectionIds) {
            if (!existingSectionIds.contains(sectionId)) {
                LOGGER.error("Section ID {} does not exist in roadmapSection collection for milestone operation", sectionId);
                throw new KendisException("Section with ID '" + sectionId + "' does not exist");
            }
        }

        LOGGER.debug("Successfully validated milestone section IDs: {}", sectionIds);
    }

    /**
     * Fetch timeline boards.
     *
     * @param ids the ids
     * @return the list
     */
    private List<Map<String, Object>> fetchTimelineBoards(List<ObjectId> ids) {
        List<DBObject> pipelines = new ArrayList<>();
        BasicDBObject basicMatch = new BasicDBObject();
        basicMatch.append("_id", new BasicDBObject("$in", ids));
        basicMatch.append("rowStatus", 0);
        DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
        pipelines.add(finalMatchPipeline);
        DBObject lookupWorkspace = new BasicDBObject("$lookup", new BasicDBObject("from", "workSpace")
                .append("localField", "workSpace.$id").append("foreignField", "_id").append("as", "workspace"));
        pipelines.add(lookupWorkspace);
        // $unwind without preserve drops boards whose workspace reference has no match. The next
        // $match then keeps only boards whose workspace has rowStatus 0.
        DBObject unwindWorkspace = new BasicDBObject("$unwind", "$workspace");
        pipelines.add(unwindWorkspace);
        DBObject matchWorkspaceRowStatus = new BasicDBObject("$match", new BasicDBObject("workspace.rowStatus", 0));
        pipelines.add(matchWorkspaceRowStatus);
        // workSpace is kept so the converter can fill board.getWorkSpace(). The looked-up
        // "workspace" array is projected away, and _id stays by default.
        DBObject projectFields = new BasicDBObject("$project",
                new BasicDBObject("key", 1).append("name", 1).append("workSpace", 1));
        pipelines.add(projectFields);
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Board.class));
        // With disk use off, the pipeline must fit the server's in-memory stage limits.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();

        Cursor dbCursor = collection.aggregate(pipelines, ao);
        List<Map<String, Object>> timelineResults = new ArrayList<>();
        while (dbCursor.hasNext()) {
            DBObject document = dbCursor.next();
            Board board = mongoTemplate.getConverter().read(Board.class, document);

            Map<String, Object> map = new HashMap<>();
            map.put("id", board.getId());
            map.put("name", board.getName());
            map.put("key", board.getKey());

            // The workSpace entry is set only when the board has one. fetchWorkSpacesWithTimelines
            // skips timelines without it.
            if (PropertyValidator.isValid(board.getWorkSpace())) {
                Map<String, String> workSpaceMap = new HashMap<>();
                workSpaceMap.put("id", board.getWorkSpace().getId());
                workSpaceMap.put("title", board.getWorkSpace().getTitle());
                workSpaceMap.put("key", board.getWorkSpace().getKey());
                map.put("workSpace", workSpaceMap);
            }

            timelineResults.add(map);
        }
        return timelineResults;
    }

    /**
     * Fetch program boards by session ids in.
     *
     * @param sessionIds the session ids
     * @return the list
     */
    private List<Session> fetchProgramBoardsBySessionIdsIn(List<ObjectId> sessionIds) {
        List<DBObject> pipelines = new ArrayList<>();
        BasicDBObject basicMatch = new BasicDBObject();
        basicMatch.append("_id", new BasicDBObject("$in", sessionIds));
        basicMatch.append("rowStatus", 0);
        DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
        pipelines.add(finalMatchPipeline);
        DBObject lookupWorkspace = new BasicDBObject("$lookup", new BasicDBObject("from", "workSpace")
                .append("localField", "workSpace.$id").append("foreignField", "_id").append("as", "workspace"));
        pipelines.add(lookupWorkspace);
        // As with boards, sessions whose workspace is missing or has a non-zero rowStatus are
        // dropped.
        DBObject unwindWorkspace = new BasicDBObject("$unwind", "$workspace");
        pipelines.add(unwindWorkspace);
        DBObject matchWorkspaceRowStatus = new BasicDBObject("$match", new BasicDBObject("workspace.rowStatus", 0));
        pipelines.add(matchWorkspaceRowStatus);
        DBObject projectFields = new BasicDBObject("$project",
                new BasicDBObject("title", 1).append("activeSessionBoard", 1).append("id", 1)
                        .append("workSpace", 1).append("rowStatus", 1));
        pipelines.add(projectFields);
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();

        Cursor dbCursor = collection.aggregate(pipelines, ao);
        List<Session> sessions = new ArrayList<>();
        while (dbCursor.hasNext()) {
            DBObject document = dbCursor.next();
            Session session = mongoTemplate.getConverter().read(Session.class, document);
            sessions.add(session);
        }
        return sessions;
    }

    /**
     * Fetch work spaces with timelines.
     *
     * @param workSpaceIds the work space ids
     * @return the map
     */
    private Map<String, Object> fetchWorkSpacesWithTimelines(List<String> workSpaceIds,
                                                             List<Map<String, Object>> timelineResults,
                                                             BacklogItem backlogItem) {
        Map<String, Object> workSpaceWithTimelines = new HashMap<>();

        List<WorkSpace> workSpacesFromDB = workSpaceRepository.findByIdInAndRowStatus(workSpaceIds, 0);
        // With no live workspaces, the returned map is empty and has no "linkedReleaseTrains" key.
        if (PropertyValidator.isValid(workSpacesFromDB)) {
            List<Map<String, Object>> workSpaces = workSpacesFromDB.stream().map(workSpace -> {

                Map<String, Object> workSpaceMap = new HashMap<>();
                workSpaceMap.put("id", workSpace.getId());
                workSpaceMap.put("title", workSpace.getTitle());
                workSpaceMap.put("key", workSpace.getKey());

                // A timeline is grouped under the workspace whose id equals its workSpace id.
                // Example: boards B1 (workspace W1) and B2 (W2) give W1 linkedTimelines [B1]. The
                // board's name becomes "title".
                List<Map<String, Object>> linkedTimelines = timelineResults.stream().filter(timeline -> {
                    Map<String, Object> timelineWorkSpace = (Map<String, Object>) timeline.get("workSpace");

                    return PropertyValidator.isValid(timelineWorkSpace) &&
                            workSpace.getId().equals(timelineWorkSpace.get("id"));
                }).map(timeline -> {
                    Map<String, Object> timelineMap = new HashMap<>();
                    timelineMap.put("id", timeline.get("id"));
                    timelineMap.put("title", timeline.get("name"));
                    timelineMap.put("key", timeline.get("key"));
                    return timelineMap;
                }).collect(Collectors.toList());

                // backlogItem.getItemRelations() must not be null here. hasLinkedItems is true
                // when any relation has this workspace as its releaseTrainId.
                boolean hasLinkedItems = backlogItem.getItemRelations().stream().anyMatch(baseItemLink ->
                        workSpace.getId().equals(baseItemLink.getReleaseTrainId()));

                workSpaceMap.put("linkedTimelines", linkedTimelines);
                workSpaceMap.put("hasLinkedItems", hasLinkedItems);

                return workSpaceMap;

            }).collect(Collectors.toList());

            workSpaceWithTimelines.put("linkedReleaseTrains", workSpaces);
        }

        return workSpaceWithTimelines;

    }

    /**
     * Adds the backlog item on pi board.
     *
     * @param backlogItem  the backlog item
     * @param session      the program increment
     * @param releaseTrain the release train
     * @param board        the board
     * @param almAccount   the alm account
     */
    private boolean addBacklogItemOnPiBoard(BacklogItem backlogItem, Session session,
                                            WorkSpace releaseTrain, Board board, AlmAccount almAccount) {

        // Returns false without any write when there is no ALM account or the item has no ALM key.
        if (almAccount == null || backlogItem.getAlmKey() == null) {
            return false;
        }

        List<Item> items = null;
        boolean isTFS = "tfs".equals(almAccount.getType());
        boolean isJIRA = "jira".equals(almAccount.getType());

        // Only "tfs" and "jira" accounts trigger a lookup of the item on the active session board.
        // TFS matches one id, and JIRA matches a one-element id list.
        if (isTFS) {
            items = itemRepository.findBySessionBoardsIdInAndTfsId(
                    session.getActiveSessionBoard(), backlogItem.getAlmItemId());
        } else if (isJIRA) {
            List<String> jids = new ArrayList<>();
            jids.add(backlogItem.getAlmItemId());
            items = itemRepository.findBySessionBoardsIdInAndJiraIdIn(
                    session.getActiveSessionBoard(), jids);
        }

        // The item already exists on the active session board, so nothing is added.
        if (PropertyValidator.isValid(items)) {
            return false;
        }

        if (session.getItemsAddedFromKanban() == null) {
            session.setItemsAddedFromKanban(new ArrayList<>());
        }

        String almItemId = backlogItem.getAlmItemId();
        // The itemsAddedFromKanban entries are keyed by "itemId". Entries without one never match.
        Object entry = session.getItemsAddedFromKanban().stream().filter((map) -> {
            String _itemId = (String) map.get("itemId");
            if (_itemId != null) {
                return _itemId.equals(almItemId);
            } else {
                return false;
            }
        }).findAny().orElse(null);

        // The session is saved only when a new entry is appended. The method still returns true
        // when an entry for this item already exists.
        if (entry == null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("itemId", backlogItem.getAlmItemId());
            map.put("itemTitle", backlogItem.getTitle());
            map.put("itemUrl", backlogItem.getUrl());
            map.put("itemKey", backlogItem.getAlmKey());

            if (isTFS) {
                if (backlogItem.getFields() != null) {
                    // The tfsProjectId field, the project key and the issuetype id must be
                    // strings, or these casts throw ClassCastException.
                    map.put("itemProject", (String) backlogItem.getFields().get("tfsProjectId"));
                }
            } else if (isJIRA) {
                if (backlogItem.getAlmFields() != null) {
                    if (backlogItem.getAlmFields().get("project") != null) {
                        map.put("itemProject", (String) ((Map<String, Object>) backlogItem.getAlmFields().get("project")).get("key"));
                    }
                    if (backlogItem.getAlmFields().get("issuetype") != null)
                        map.put("issueTypeId", (String) ((Map<String, Object>) backlogItem.getAlmFields().get("issuetype")).get("id"));
                }
            }

            // releaseTrain must not be null. Board details are added only when a board is given.
            map.put("releaseTrainId", releaseTrain.getId());
            map.put("releaseTrainTitle", releaseTrain.getTitle());

            if (PropertyValidator.isValid(board)) {
                map.put("boardId", board.getId());
                map.put("boardName", board.getName());
            }

            session.getItemsAddedFromKanban().add(map);

            sessionRepository.save(session);
        }
        return true;
    }

    /**
     * Adds the item from collection to collection.
     *
     * @param items              the items
     * @param fromCollectionId   the from collection id
     * @param toCollectionId     the to collection id
     * @param setParent          the set parent
     * @param newBacklogItemList the new backlog item list
     */
    private void addItemFromCollectionToCollection(List<BacklogItem> items, final String fromCollectionId,
                                                   final String toCollectionId, Boolean setParent,
                                                   ArrayList<BacklogItem> newBacklogItemList) {
        ArrayList<String> childItemsIds = new ArrayList<String>();
        for (BacklogItem item : items) {
            // Each item must already have a link for fromCollectionId. Its backlog level is
            // carried over to the new link.
            BaseItemLink currentReleaseTrainLink = item.getArtRelationMap().get(fromCollectionId);
            item.linkToRTE(toCollectionId, currentReleaseTrainLink.getBacklogLevel());

            if (setParent) {
                List<BaseItemLink> parentLinks = item.getParentRelationMap().get(fromCollectionId);

                if (PropertyValidator.isValid(parentLinks)) {
                    for (BaseItemLink link : parentLinks) {
                        item.linkToParent(toCollectionId, link.getBacklogItemId().toString());
                    }
                }
            }

            List<BaseItemLink> childLinks = item.getChildRelationMap().get(fromCollectionId);
            if (PropertyValidator.isValid(childLinks)) {
                for (BaseItemLink link : childLinks) {
                    item.linkToChild(toCollectionId, link.getBacklogItemId().toString());
                    childItemsIds.add(link.getBacklogItemId().toString());
                }
            }

            // Items are appended parent level first, then children. Nothing is saved here; the
            // caller owns persisting newBacklogItemList.
            newBacklogItemList.add(item);
        }

        if (PropertyValidator.isValid(childItemsIds)) {
            // Each level is fetched with one query for all child ids gathered from the level
            // above.
            List<BacklogItem> nextLevelItems = backlogItemRepository.findByIdIn(childItemsIds);
            // Deeper levels always copy parent links. Only the top level uses the caller's
            // setParent. The recursion ends only when a level yields no child ids, so child links
            // in the source collection must not form a cycle.
            addItemFromCollectionToCollection(nextLevelItems, fromCollectionId, toCollectionId, true,
                    newBacklogItemList);
        }
    }

}
