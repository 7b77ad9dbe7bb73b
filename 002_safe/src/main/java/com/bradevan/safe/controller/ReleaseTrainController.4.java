package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.enums.KanbanEventType;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Criteria;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.EntityParticipantService;
import com.bradevan.safe.service.KanbanActivityService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.RoadmapSectionService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request handlers for release train boards, kanban lanes, and kanban items.
 */
@RestController
@RequestMapping("/releasetrain")
public class ReleaseTrainController {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

    @Autowired
    private ReleaseTrainService releaseTrainService;
    @Autowired
    private KanbanActivityService kanbanActivityService;

    @Autowired
    private EntityParticipantService entityParticipantService;

    @Autowired
    private RTItemOperationsService itemOperationsService;

    @Autowired
    private BoardRepository boardRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private RoadmapSectionService roadmapSectionService;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private WorkSpaceAccessRoleRepository accessRoleRepository;

    /**
     * Saves PI board card fields for a session.
     */
    @RequestMapping(value = "/piboard/save-card-fields/{sessionId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> savePiBoardCardFields(@PathVariable("sessionId") String sessionId,
            @RequestBody Map<String, Object> request) {
        try {
            List<String> restrictions = KendisUtils.getRestrictions(workSpaceRepository, accessRoleRepository, null);
            if (!KendisUtils.isActionAllowed("edit-session", restrictions)) {
                return new ResponseEntity<>(null, HttpStatus.FORBIDDEN);
            }
            Map<String, Object> responseJson = releaseTrainService.savePiBoardCardFields(sessionId, request);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            if ("NOT_FOUND".equals(e.getCode())) {
                LOGGER.warn("savePiBoardCardFields: " + e.getMessage());
                return new ResponseEntity<>(null, HttpStatus.NOT_FOUND);
            }
            LOGGER.error("savePiBoardCardFields error: " + e.getMessage());
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error("savePiBoardCardFields error: " + StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/kanban/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveKanbanBoard(@RequestBody Board board) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.saveBoard(board);
            Board savedBoard = (Board) responseJson.get("board");
            if (savedBoard.getViewType().equals(Board.EnumBoardType.KANBAN.toString())) {
                // Default To-Do, In-Progress and Done lanes for a new Kanban board
                List<Lane> lanes = new ArrayList<>();
                Lane lane1 = new Lane();
                lane1.setName("To-Do");
                lane1.setColumns(2);
                lane1.setIndex(0);
                lane1.setOrientation("vertical");
                lane1.setMinColumns(1);
                lane1.setWipLimit(0);
                lane1.setBoardId(savedBoard.getId());
                lane1.setHeaderColor("#ffffff");
                lane1.setContainerColor("#ffffff");
                lane1.setTitleColor("#1E2835");
                lane1.setSortBy("manual");

                Lane lane2 = new Lane();
                lane2.setName("In-Progress");
                lane2.setColumns(2);
                lane2.setIndex(1);
                lane2.setOrientation("vertical");
                lane2.setMinColumns(1);
                lane2.setWipLimit(0);
                lane2.setBoardId(savedBoard.getId());
                lane2.setHeaderColor("#ffffff");
                lane2.setContainerColor("#ffffff");
                lane2.setTitleColor("#1E2835");
                lane2.setSortBy("manual");

                Lane lane3 = new Lane();
                lane3.setName("Done");
                lane3.setColumns(2);
                lane3.setIndex(2);
                lane3.setOrientation("vertical");
                lane3.setMinColumns(1);
                lane3.setWipLimit(0);
                lane3.setBoardId(savedBoard.getId());
                lane3.setHeaderColor("#ffffff");
                lane3.setContainerColor("#ffffff");
                lane3.setTitleColor("#1E2835");
                lane3.setSortBy("manual");

                lanes.add(lane1);
                lanes.add(lane2);
                lanes.add(lane3);

                releaseTrainService.saveAllLanes(lanes);

                // Seed the new board's participants if provided; a failure is logged and
                // does not fail the save.
                if (PropertyValidator.isValid(board.getKanbanParticipantUserIds())) {
                    try {
                        entityParticipantService.setParticipants("KANBAN_BOARD", savedBoard.getId(), board.getKanbanParticipantUserIds());
                    } catch (Exception seedEx) {
                        LOGGER.error("Failed to seed Kanban participants for board {}: {}",
                                savedBoard.getId(), StringUtils.getTraceString(seedEx));
                    }
                }
            }

            if (savedBoard.getViewType().equals(Board.EnumBoardType.ROADMAP.toString())) {
                roadmapSectionService.createDefaultSection(savedBoard.getId());

            }
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/kanban/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getKanbanBoard(@PathVariable("id") String id) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getBoard(id);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/board/settings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateTimelineVisiblePiBoards(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = g.fromJson(request, T);
            responseJson = releaseTrainService.updateBoardSettings(reqbody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/roadmap/settings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateRoadmapSettings(@RequestBody String request) {
        try {
            Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = g.fromJson(request, T);

            releaseTrainService.updateRoadmapSettings(reqbody);

            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/board/kanbanMappingOrder", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> kanbanMappingOrder(@RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> requestBody = g.fromJson(payload, T);

            responseJson = releaseTrainService.kanbanMappingOrder(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/kanban/board/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveBoard(@RequestBody String request) {
        try {

            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = g.fromJson(request, T);
            String lanesJSON = (String) reqbody.get("lanes");
            String boardJSON = (String) reqbody.get("board");
            String boardId = (String) reqbody.get("boardId");
            String deletedLanesJSON = (String) reqbody.get("deletedLanes");
            Boolean enableMapping = (Boolean) (reqbody.get("enableMapping"));
            Type A = new TypeToken<Collection<String>>() {
            }.getType();
            @SuppressWarnings("unchecked")
            Collection<String> deletedLanes = (Collection<String>) gson.fromJson(deletedLanesJSON, A);
            Type B = new TypeToken<Board>() {
            }.getType();
            Board board = gson.fromJson(boardJSON, B);

            if (PropertyValidator.isValid(boardId)) {
                Board boardFromDb = boardRepository.findByIdOrKeyOrderByNameAsc(boardId, boardId);
                boardFromDb.setEnableMapping(enableMapping);
                boardRepository.save(boardFromDb);
            }
            if (PropertyValidator.isValid(board)) {
                Board boardFromDb = boardRepository.findByIdOrKeyOrderByNameAsc(board.getId(), board.getKey());
                String previousBoardName = boardFromDb.getName();
                boardFromDb.setName(board.getName());
                boardFromDb.setBacklogColumnTitle(board.getBacklogColumnTitle());
                if (PropertyValidator.isValid(board.getFilterCriteria())) {

                    if (board.getFilterCriteria().getId().equals("0")) {
                        boardFromDb.setFilterCriteria(null);
                    } else {
                        if (boardFromDb.getWorkSpace() != null) {
                            releaseTrainService.persistAlmFilterCriteriaIfNeeded(board.getFilterCriteria().getId(), boardFromDb.getWorkSpace().getId());
                        }
                        boardFromDb.setFilterCriteria(board.getFilterCriteria());
                    }
                }

                Board savedBoard = boardRepository.save(boardFromDb);
                responseJson = new HashMap<>();
                responseJson.put("board", savedBoard);
                if (PropertyValidator.isValid(board.getName()) && !board.getName().equals(previousBoardName)) {
                    kanbanActivityService.recordKanbanActivity(savedBoard.getId(), KanbanEventType.KANBAN_BOARD_RENAMED, board.getName());
                }
            }

            Type P = new TypeToken<Collection<Lane>>() {
            }.getType();
            @SuppressWarnings("unchecked")
            Collection<Lane> lanesCollection = (Collection<Lane>) gson.fromJson(lanesJSON, P);
            if (PropertyValidator.isValid(lanesCollection)) {
                Set<String> lanesDifference = new HashSet<>();
                if (PropertyValidator.isValid(deletedLanes)) {
                    lanesDifference.addAll(deletedLanes);
                }

                for (Lane lane : lanesCollection) {
                    if (PropertyValidator.isValid(lane.getReceiveItemsFromLanes())) {
                        responseJson = releaseTrainService.moveItemsToParentLane(lane.getId(), lane.getReceiveItemsFromLanes());
                        for (String laneId : lane.getReceiveItemsFromLanes()) {
                            lanesDifference.add(laneId);
                        }
                    }
                }

                Set<String> allLaneIds = new HashSet<>();
                lanesCollection.forEach(lane -> allLaneIds.add(lane.getId()));

                Set<String> laneIdsToBeDeleted = Sets.difference(lanesDifference, allLaneIds);
                if (PropertyValidator.isValid(laneIdsToBeDeleted)) {
                    releaseTrainService.deleteLanes(laneIdsToBeDeleted);
                    String kbIdForLane = (board != null && PropertyValidator.isValid(board.getId())) ? board.getId() : boardId;
                    kanbanActivityService.recordKanbanActivity(kbIdForLane, KanbanEventType.KANBAN_LANE_DELETED, null);
                } else {
                    for (Lane lane : lanesCollection) {
                        if (PropertyValidator.isValid(lane.getReceiveItemsFromLanes())) {
                            releaseTrainService.moveItemsToParentLane(lane.getId(), lane.getReceiveItemsFromLanes());
                        }
                    }
                }
                releaseTrainService.saveAllLanes(lanesCollection);
            }

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/kanban/lane/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveBoardLane(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            String id = (String) reqbody.get("id");
            String name = (String) reqbody.get("name");
            String boardId = (String) reqbody.get("boardId");
            String orientation = (String) reqbody.get("orientation");
            Double index = (Double) reqbody.get("index");
            String split = reqbody.get("split") != null ? (String) reqbody.get("split") : null;
            Double columns = (Double) reqbody.get("columns");
            Double level = (Double) reqbody.get("level");
            Double minColumns = (Double) reqbody.get("minColumns");
            String parentLaneId = reqbody.get("parentLaneId") != null ? (String) reqbody.get("parentLaneId") : null;
            Criteria criteria = gson.fromJson(String.valueOf(reqbody.get("criteria")), Criteria.class);

            Lane lane = new Lane();
            lane.setId(id);
            lane.setName(name);
            lane.setOrientation(orientation);
            lane.setParentLaneId(parentLaneId);
            lane.setBoardId(boardId);
            lane.setSplit(split);
            lane.setCriteria(criteria);
            lane.setIndex(index.intValue());
            lane.setColumns(columns.intValue());
            lane.setParentLaneId(parentLaneId);
            lane.setMinColumns(minColumns.intValue());
            lane.setLevel(level.intValue());

            responseJson = releaseTrainService.saveLane(lane);

            if (PropertyValidator.isValid(boardId)) {
                KanbanEventType laneEvent = PropertyValidator.isValid(id)
                        ? KanbanEventType.KANBAN_LANE_UPDATED : KanbanEventType.KANBAN_LANE_ADDED;
                kanbanActivityService.recordKanbanActivity(boardId, laneEvent, name);
            }

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/item-parent/{artId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> loadItem(@PathVariable("artId") String artId,@RequestBody BacklogItem backlogItem) {
        try {
            BacklogItem item = backlogItemRepository.findById(backlogItem.getId());
            if(PropertyValidator.isValid(item) && item.getParentRelationMap()!= null && item.getParentRelationMap().get(artId) != null) {
                BaseItemLink link = item.getParentRelationMap().get(artId).iterator().next();
                if (link.getBacklogItemId() != null) {
                    item = backlogItemRepository.findById(String.valueOf(link.getBacklogItemId()));
                    return new ResponseEntity<>(item, HttpStatus.OK);
                }
            }
            return new ResponseEntity<>(null, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping("/item/move")
    @ResponseBody
    public ResponseEntity<Object> saveItemDrag(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            responseJson = itemOperationsService.moveKanbanItem(reqbody);

            // Callers can set "suppressKanbanActivity" to true to skip recording the move
            // in the activity feed.
            if (!Boolean.TRUE.equals(reqbody.get("suppressKanbanActivity"))) {
                kanbanActivityService.recordKanbanItemEvent(
                        (String) reqbody.get("boardId"),
                        KanbanEventType.KANBAN_ITEM_MOVED,
                        (String) reqbody.get("itemId"),
                        (String) reqbody.get("oldLaneId"),
                        (String) reqbody.get("newLaneId"));
            }

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @PutMapping("/item/update-field")
    ResponseEntity<Object> updateItemField(@RequestBody RTItemsOperationsDTO rtItemsOperationsDTO) {
        try {
            BacklogItem responseJson = itemOperationsService.updateItemField(rtItemsOperationsDTO);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }


    @RequestMapping(value = "/item/remove", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeItem(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            String itemId = (String) reqbody.get("itemId");
            String laneId = (String) reqbody.get("laneId");
            String kanbanId = (String) reqbody.get("kanbanId");
            Double sequence = (Double) reqbody.get("sequence");
            responseJson = itemOperationsService.removeKanbanLaneFromItem(itemId, laneId, kanbanId, sequence);
            kanbanActivityService.recordKanbanItemEvent(kanbanId, KanbanEventType.KANBAN_ITEM_REMOVED, itemId, laneId, null);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/item/removeFromBoard", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeFromBoard(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            String itemId = (String) reqbody.get("itemId");
            List<String> boardsToRemove = (List<String>) (reqbody.get("boardsToRemove"));
            responseJson = itemOperationsService.removeBoardFromItem(itemId, boardsToRemove);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

}
