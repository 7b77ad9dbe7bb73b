package com.bradevan.safe.service;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumRTItemsOperations;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private BoardRepository boardRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    /**
     * Applies one relation type to one item and appends to the caller's lists. Each call
     * overwrites the result message, so across several items the last call's message or error is
     * the one kept.
     */
    private void handleRelationType(Map<String, Object> result, BacklogItem backlogItem, String releaseTrainId,
                                    String relationType, List<String> batchIds, List<String> timelineIds,
                                    List<String> programBoardIds, List<BacklogItem> updatedBacklogItems,
                                    List<BacklogItem> archivedMilestones, List<String> roadmapIds) {

        Integer level = getBacklogItemLevel(backlogItem);
        // The level is taken from the first link in the map that has a valid backlog level,
        // whatever train it belongs to, not from the link to releaseTrainId. When several links
        // carry a level, the map's iteration order decides which one wins.
        boolean isArchived = backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, new BaseItemLink()).getRowStatus() == 1;

        if (isArchived) {
            archivedMilestones.add(backlogItem);
        } else {
            switch (relationType) {
                case "collections":
                    handleCollectionsRelation(backlogItem, releaseTrainId, level, timelineIds);
                    result.put("message", "Milestone is linked with timeline(s)");
                    break;
                case "batches":
                    handleBatchesRelation(backlogItem, releaseTrainId, batchIds);
                    result.put("message", "Milestone is linked with batch");
                    break;
                case "program-boards":
                    handleProgramBoardsRelation(backlogItem, releaseTrainId, level, programBoardIds);
                    result.put("message", "Milestone is linked with program board(s)");
                    break;
                case "obj-custom-views":
                    handleObjCustomViewsRelation(backlogItem, releaseTrainId, level, roadmapIds);
                    result.put("message", "Milestone is linked with okr roadmap");
                    break;
                default:
                    result.put("error", "Invalid Relation Type");
                    return;
            }
            // The item is saved once, after every link for this relation type has been applied. An
            // unknown relation type returns early, so the item is neither saved nor reported as
            // updated.
            backlogItem = backlogItemRepository.save(backlogItem);
            updatedBacklogItems.add(backlogItem);
        }
    }

    private void handleObjCustomViewsRelation(BacklogItem backlogItem, String customViewId, Integer level, List<String> roadmapIds) {
        // The custom-view entry is added only when a level is known and the item has no entry
        // under this id yet. An existing entry is left as it is.
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(customViewId, null) == null)
            backlogItem.linkToObjCustomView(customViewId, level);

        for (String roadmapId : roadmapIds) {
            Board roadmap = boardRepository.findOne(roadmapId);
            if (PropertyValidator.isValid(roadmap)) {
                // The board side is saved right away. The item side is only recorded here and is
                // saved by the caller.
                roadmap.getLinkedBacklogItems().add(backlogItem.getId());
                boardRepository.save(roadmap);
                // The link type follows the board's view type. Plain roadmaps use the ROADMAP
                // value, OKR roadmaps use the custom-view link code, and anything else uses a
                // timeline relation.
                if (roadmap.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(customViewId, roadmapId, Board.EnumBoardType.ROADMAP.getValue());
                } else if (roadmap.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(customViewId, roadmapId, EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode());
                } else {
                    backlogItem.linkToTimeline(customViewId, roadmapId, EnumKendis.TIMELINE_RELATION.getCode());
                }
            }
        }
    }

    private Integer getBacklogItemLevel(BacklogItem backlogItem) {
        return backlogItem.getArtRelationMap().values().stream()
                .map(BaseItemLink::getBacklogLevel)
                .filter(PropertyValidator::isValid)
                .findFirst()
                .orElse(null);
    }

    private void handleCollectionsRelation(BacklogItem backlogItem, String releaseTrainId, Integer level, List<String> timelineIds) {
        // The train entry is added only when a level is known and the item has no entry for this
        // train yet. Existing entries are kept unchanged.
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, null) == null)
            backlogItem.linkToRTE(releaseTrainId, level);

        for (String timelineId : timelineIds) {
            Board timeline = boardRepository.findOne(timelineId);
            if (PropertyValidator.isValid(timeline)) {
                timeline.getLinkedBacklogItems().add(backlogItem.getId());
                boardRepository.save(timeline);
                if (timeline.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, Board.EnumBoardType.ROADMAP.getValue());
                } else if (timeline.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
                    // OKR roadmaps reached through a train use OKR_ROADMAP_RELATION. The
                    // custom-view path uses the custom-view link code instead.
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, EnumKendis.OKR_ROADMAP_RELATION.getCode());
                } else {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, EnumKendis.TIMELINE_RELATION.getCode());
                }
            }
        }
    }

    private void handleBatchesRelation(BacklogItem backlogItem, String releaseTrainId, List<String> batchIds) {
        // Batch ids are linked as given. No batch lookup happens here.
        for (String batchId : batchIds)
            backlogItem.linkToBatch(releaseTrainId, batchId);
    }

    private void handleProgramBoardsRelation(BacklogItem backlogItem, String releaseTrainId, Integer level, List<String> programBoardIds) {
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, null) == null)
            backlogItem.linkToRTE(releaseTrainId, level);

        for (String programBoardId : programBoardIds) {
            // Each id is a session id. The link stores that session's active board along with the
            // session id, and the program-boards unlink matches on that session id.
            Session session = sessionRepository.findById(programBoardId);
            backlogItem.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
        }
    }

    @Override
    public Map<String, Object> removeBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String relationType = null;
        // Absent keys default to an empty timeline list and to false for removing linked items.
        List<String> linkedTimelineIds = params.containsKey("linkedTimelineIds") ?
                KendisUtils.getListValue(params, "linkedTimelineIds", String.class) :
                new ArrayList<>();
        Boolean removeLinkedBacklogItems = params.containsKey("removeLinkedBacklogItems") ?
                KendisUtils.getValue(params, "removeLinkedBacklogItems", Boolean.class) :
                Boolean.valueOf(false);

        if (params.containsKey("relationType")) {
            relationType = (String) params.get("relationType");
        }
        String relationId = params.containsKey("relationId") ?
                (String)params.get("relationId") : null;
        String backlogItemId = params.containsKey("backlogItemId") ?
                KendisUtils.getValue(params, "backlogItemId", String.class) :
                null;

        if (PropertyValidator.isValid(backlogItemId)) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                // When the type or id is missing, or the type matches no branch, the result map is
                // returned empty, with neither an error nor a message.
                if (PropertyValidator.isValid(relationType) && PropertyValidator.isValid(relationId)) {
                    if (relationType.equals("collections")) {
                        // An item must keep at least one entry in its relation map, so the unlink
                        // is refused when only one remains. The count includes custom-view entries
                        // as well as train links.
                        if(backlogItem.getArtRelationMap().size() > 1) {
                            backlogItem.getArtRelationMap().remove(relationId);
                            if(PropertyValidator.isValid(linkedTimelineIds)) {
                                // Only timeline-relation links to the listed boards are dropped.
                                // The custom-views branch drops any relation whose base item id is
                                // listed, whatever its link type.
                                backlogItem.getRelations().removeIf(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()) && linkedTimelineIds.contains(baseItemLink.getBaseItemId()));
                                List<ObjectId> timelineObjectIds = linkedTimelineIds.stream().map(ObjectId::new).collect(Collectors.toList());
                                Query query = new Query(Criteria.where("_id").in(timelineObjectIds));
                                List<Board> timelines = mongoTemplate.find(query, Board.class);
                                if (PropertyValidator.isValid(timelines)) {
                                    for (Board timeline : timelines) {
                                        timeline.getLinkedBacklogItems().remove(backlogItemId);
                                        boardRepository.save(timeline);
                                    }
                                }
                            }
                            // This runs before the save below, so the pruned item relations are
                            // stored by that same save. Here relationId is the train id.
                            if(Boolean.TRUE.equals(removeLinkedBacklogItems))
                                backlogItem = removeLinkedBacklogItemsFromMilestone(backlogItem, relationId);

                            backlogItem = backlogItemRepository.save(backlogItem);
                            result.put("updatedItem", backlogItem);
                            result.put("message", "Milestone/Phase is unlinked from ART");
                        } else {
                            result.put("error", "You can not remove relation of Milestone/Phase from all ARTs");
                        }
                    }  else if (relationType.equals("timelines")) {
                        Board board = boardRepository.findOne(relationId);
                        if (PropertyValidator.isValid(board)) {
                            // Every occurrence of the item id is removed from the board.
                            board.getLinkedBacklogItems().removeIf(milestoneId -> milestoneId.equals(backlogItemId));
                            boardRepository.save(board);
                        }
                        // The item-side link is cleared even when the board no longer exists.
                        backlogItem.unlinkFromTimeline(relationId);
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from timeline");
                    } else if (relationType.equals("batches")) {
                        backlogItem.getBatchRelations().removeIf(baseItemLink -> baseItemLink.getBaseItemId().equals(relationId));
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from batch");
                    } else if (relationType.equals("program-boards")) {
                        backlogItem.getBoardRelations().removeIf(baseItemLink -> baseItemLink.getSessionId().equals(relationId));
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from program board");
                    } else if(relationType.equals("custom-views")) {
                        // Unlike the collections branch, there is no guard here against removing
                        // the last entry.
                        backlogItem.getArtRelationMap().remove(relationId);
                        if(PropertyValidator.isValid(linkedTimelineIds)) {
                            backlogItem.getRelations().removeIf(baseItemLink -> linkedTimelineIds.contains(baseItemLink.getBaseItemId()));
                            List<ObjectId> timelineObjectIds = linkedTimelineIds.stream()
                                    .filter(id -> id != null && ObjectId.isValid(id))
                                    .map(ObjectId::new)
                                    .collect(Collectors.toList());
                            Query query = new Query(Criteria.where("_id").in(timelineObjectIds));
                            List<Board> timelines = mongoTemplate.find(query, Board.class);
                            if (PropertyValidator.isValid(timelines)) {
                                for (Board timeline : timelines) {
                                    timeline.getLinkedBacklogItems().remove(backlogItemId);
                                    boardRepository.save(timeline);
                                }
                            }
                        }
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from Custom View");
                    }
                }
            } else {
                result.put("error", "Invalid Item");
            }
        } else {
            result.put("error", "Invalid Item Id");
        }
        return result;
    }

    /**
     * Drops this train's BACKLOG_ITEM links from the milestone and the matching back-links from
     * the linked items. Only the linked items are saved here. The caller must save the milestone.
     */
    public BacklogItem removeLinkedBacklogItemsFromMilestone(BacklogItem milestone, String releaseTrainId) {
        // Remove linked BacklogItems from the milestone
        List<String> almItemIds = milestone.getItemRelations().stream()
                .filter(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                .map(BaseItemLink::getAlmItemId).collect(Collectors.toList());
        List<String> itemIds = milestone.getItemRelations().stream()
                .filter(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                .map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

        // Links are removed by ALM item id alone. Any other link to the same ALM item, on any
        // train, goes with them.
        milestone.getItemRelations().removeIf(baseItemLink -> almItemIds.contains(baseItemLink.getAlmItemId()));

        // Remove the milestone from the milestoneRelations of associated BacklogItems
        List<BacklogItem> items = backlogItemRepository.findByIdIn(itemIds);
        if (PropertyValidator.isValid(items)) {
            for (BacklogItem item : items) {
                item.getMilestoneRelations().removeIf(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) &&
                        baseItemLink.getLinkType().equals(EnumBaseItemTypes.MILESTONES.getName()) &&
                        milestone.getId().equals(baseItemLink.getBaseItemId()));
                backlogItemRepository.save(item);
            }
        }
        return milestone;
    }

    @Override
    public Map<String, Object> fetchBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Boolean fetchLinkedBatches = false;
        Boolean fetchLinkedReleaseTrains = false;
        Boolean fetchLinkedProgramBoards = false;
        Boolean fetchLinkedTimelines = false;
        Boolean fetchLinkedCustomViews = false;
        String backlogItemId = null;

        if (params.containsKey("backlogItemId")) {
            backlogItemId = (String) params.get("backlogItemId");
        }

        // A flag is read only when its key is present. An absent key leaves that fetch off.
        if (params.containsKey("fetchLinkedBatches")) {
            fetchLinkedBatches = (Boolean) params.get("fetchLinkedBatches");
        }

        if (params.containsKey("fetchLinkedReleaseTrains")) {
            fetchLinkedReleaseTrains = (Boolean) params.get("fetchLinkedReleaseTrains");
        }

        if (params.containsKey("fetchLinkedProgramBoards")) {
            fetchLinkedProgramBoards = (Boolean) params.get("fetchLinkedProgramBoards");
        }

        if (params.containsKey("fetchLinkedTimelines")) {
            fetchLinkedTimelines = (Boolean) params.get("fetchLinkedTimelines");
        }

        if (params.containsKey("fetchLinkedCustomViews")) {
            fetchLinkedCustomViews = (Boolean) params.get("fetchLinkedCustomViews");
        }

        if (PropertyValidator.isValid(backlogItemId)) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                // This list stays empty unless timelines are fetched first, and the release-train
                // block below receives it. Keep the timeline block ahead of the release-train
                // block.
                List<Map<String, Object>> timelineResults = new ArrayList<>();

                if (fetchLinkedBatches) {
                    List<String> ids = backlogItem.getBatchRelations().stream().map(baseItemLink -> baseItemLink.getBaseItemId()).collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(ids);
                        result.put("linkedBatches", batches);
                    }
                }

                if (fetchLinkedProgramBoards) {
                    // Null and malformed session ids are dropped before conversion.
                    List<ObjectId> sessionIds = backlogItem.getBoardRelations().stream()
                            .map(BaseItemLink::getSessionId)
                            .filter(sid -> sid != null && ObjectId.isValid(sid))
                            .map(ObjectId::new)
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(sessionIds)) {
                        List<Session> sessions = fetchProgramBoardsBySessionIdsIn(sessionIds);
                        result.put("linkedProgramBoards", sessions);
                    }
                }

                if (fetchLinkedTimelines) {
                    List<ObjectId> ids = backlogItem.getRelations().stream()
                            .filter(baseItemLink -> EnumKendis.TIMELINE_RELATION.getCode().equals(baseItemLink.getLinkType()))
                            .map(baseItemLink -> new ObjectId(baseItemLink.getBaseItemId()))
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        timelineResults = fetchTimelineBoards(ids);
                        result.put("linkedTimelines", timelineResults);
                    }
                }

                if (fetchLinkedReleaseTrains) {
                    // Only entries whose link type is the ART main link count as release trains.
                    // Custom-view entries in the same map are picked up separately below.
                    List<String> ids = backlogItem.getArtRelationMap().entrySet().stream()
                            .filter(e -> EnumKendis.ART_MAIN_LINK.getCode().equals(e.getValue().getLinkType()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        Map<String, Object> workSpaceWithTimelines = fetchWorkSpacesWithTimelines(ids, timelineResults, backlogItem);
                        result.putAll(workSpaceWithTimelines);
                    }
                }

                if (fetchLinkedCustomViews) {
                    List<String> ids = backlogItem.getArtRelationMap().entrySet().stream()
                            .filter(e -> EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode().equals(e.getValue().getLinkType()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        List<ObjectiveCustomView> linkedCustomViews = objectiveCustomViewRepository.findAllByIdIn(ids);
                        result.put("linkedCustomViews", linkedCustomViews);
                    }
                }
                // Success is set whenever the item exists, even when no flag was set or nothing
                // was linked. A key for an empty link list is left out rather than set empty.
                result.put("success", true);
            } else {
                result.put("error", "Invalid Item");
            }
        } else {
            result.put("error", "Invalid Item Id");
        }
        return result;
    }

    @Override
    public BacklogItem updateItemField(RTItemsOperationsDTO rtItemsOperationsDTO) {
        // MOVE_FIELD is the only supported operation. Any other value ends in a KendisException.
        if (EnumRTItemsOperations.MOVE_FIELD.equals(rtItemsOperationsDTO.getOperation())) {
            return addItemField(rtItemsOperationsDTO);
        }
        throw new KendisException("Invalid Operation");
    }
}
