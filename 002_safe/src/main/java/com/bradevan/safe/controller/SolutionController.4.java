package com.bradevan.safe.controller;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/solution")
public class SolutionController {

        private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);
	@Autowired
	private ItemRepository itemRepository;
        
        @Autowired
        private SessionRepository sessionRepository;
        
        @Autowired
	private ItemLinkRepository itemLinkRepository;
        
        @Autowired
        private SessionBoardRepository sessionBoardRepository;
        
        @Autowired
        private SolutionBoardRepository solutionBoardRepository;
        
        @Autowired
        private BacklogItemRepository backlogItemRepository;
        
        @Autowired
        private EpicFeaturesRepository epicFeaturesRepository;
        
        @Autowired
        private ContainerRepository containerRepository;
        
        @RequestMapping("/milestones/{solutionBoardId}")
        @ResponseBody
        public ResponseEntity<Object> getSolutionMilestones(
                        @PathVariable("solutionBoardId") String solutionBoardId) {
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (solutionBoard == null) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Board not found");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        List<BacklogItem> milestones = new ArrayList<>();
                        if (PropertyValidator.isValid(solutionBoard.getLinkedBacklogItems())) {
                                milestones = backlogItemRepository.findByIdIn(solutionBoard.getLinkedBacklogItems());
                        }
                        
                        responseJson.put("success", true);
                        responseJson.put("linkedMilestones", milestones);
                } catch (Exception e) {
                        LOGGER.error("Error fetching solution milestones: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to fetch milestones");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping(value = "/milestones/link/{solutionBoardId}", method = RequestMethod.POST)
        @ResponseBody
        public ResponseEntity<Object> linkMilestoneToSolutionBoard(
                        @PathVariable("solutionBoardId") String solutionBoardId,
                        @RequestBody HashMap<String, Object> payload) {
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        String milestoneId = (String) payload.get("milestoneId");
                        if (!PropertyValidator.isValid(milestoneId)) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Milestone ID is required");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (solutionBoard == null) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Board not found");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        List<String> linkedBacklogItems = solutionBoard.getLinkedBacklogItems();
                        if (linkedBacklogItems == null) {
                                linkedBacklogItems = new ArrayList<>();
                        }
                        
                        if (!linkedBacklogItems.contains(milestoneId)) {
                                linkedBacklogItems.add(milestoneId);
                        }
                        
                        solutionBoard.setLinkedBacklogItems(linkedBacklogItems);
                        solutionBoardRepository.save(solutionBoard);
                        
                        BacklogItem milestone = backlogItemRepository.findById(milestoneId);
                        responseJson.put("success", true);
                        responseJson.put("milestone", milestone);
                } catch (Exception e) {
                        LOGGER.error("Error linking milestone to solution board: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to link milestone");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping(value = "/milestones/unlink/{solutionBoardId}", method = RequestMethod.POST)
        @ResponseBody
        public ResponseEntity<Object> unlinkMilestoneFromSolutionBoard(
                        @PathVariable("solutionBoardId") String solutionBoardId,
                        @RequestBody HashMap<String, Object> payload) {
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        String milestoneId = (String) payload.get("milestoneId");
                        if (!PropertyValidator.isValid(milestoneId)) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Milestone ID is required");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (solutionBoard == null) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Board not found");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        List<String> linkedBacklogItems = solutionBoard.getLinkedBacklogItems();
                        if (PropertyValidator.isValid(linkedBacklogItems)) {
                                linkedBacklogItems.remove(milestoneId);
                                solutionBoard.setLinkedBacklogItems(linkedBacklogItems);
                                solutionBoardRepository.save(solutionBoard);
                        }
                        
                        responseJson.put("success", true);
                } catch (Exception e) {
                        LOGGER.error("Error unlinking milestone from solution board: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to unlink milestone");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/milestones/boards-for/{milestoneId}")
        @ResponseBody
        public ResponseEntity<Object> getSolutionBoardsForMilestone(
                        @PathVariable("milestoneId") String milestoneId) {
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        List<SolutionBoard> solutionBoards = solutionBoardRepository.findByLinkedBacklogItems(milestoneId);
                        responseJson.put("success", true);
                        responseJson.put("solutionBoards", solutionBoards != null ? solutionBoards : new ArrayList<>());
                } catch (Exception e) {
                        LOGGER.error("Error fetching solution boards for milestone: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to fetch solution boards");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/board/save")
        @ResponseBody
        public ResponseEntity<Object> saveBoard(@RequestBody SolutionBoard solutionBoard) {
                String metaMap = solutionBoard.getMetaMap();
                try {
                        SolutionBoard board = solutionBoard;
                        HashMap<String, Boolean> toRemovePI = new HashMap<>();
                        HashMap<String, Boolean> toAddPI = new HashMap<>();

                        if (PropertyValidator.isValid(board.getId())) {
                                SolutionBoard srcBoard = solutionBoardRepository.findByIdIn(board.getId());
                                if (PropertyValidator.isValid(board.getPiBoards())) {
                                        List<HashMap<String, String>> piBoards = srcBoard.getPiBoards();
                                        if (PropertyValidator.isValid(piBoards)) {
                                                piBoards.forEach(piboard -> {
                                                        toRemovePI.put(piboard.get("sessionId"), true);
                                                });
                                        }
                                        List<HashMap<String, String>> piboards = board.getPiBoards();
                                        ArrayList<String> sessions = new ArrayList<>();
                                        if (PropertyValidator.isValid(piboards)) {
                                                piboards.forEach(piboard -> {
                                                        sessions.add(piboard.get("sessionId"));
                                                        if (PropertyValidator.isValid(toRemovePI.get(piboard.get("sessionId")))) {
                                                                toRemovePI.remove(piboard.get("sessionId"));
                                                        } else {
                                                                toAddPI.put(piboard.get("sessionId"), true);
                                                        }
                                                });
                                        }
                                        board.setPiSessions(sessions);
                                }
                                srcBoard.copy(board);
                                board = srcBoard;
                        } else {
                                String boardId = ObjectId.get().toString();
                                board.setId(boardId);
                                List<Container> containers = board.getContainers();
                                ArrayList<String> containerIds = new ArrayList<String>();
                                if (PropertyValidator.isValid(containers)) {
                                        containerIds = containers.stream().peek(x -> {
                                                x.setId(ObjectId.get().toString());
                                                x.setSolutionBoardId(boardId);
                                        }).map(BaseEntity::getId).collect(Collectors.toCollection(ArrayList::new));
                                        containerRepository.save(containers);
                                        board.setLinkedContainersIds(containerIds);
                                }
                        }
                        board = solutionBoardRepository.save(board);

                        ArrayList<String> ids = new ArrayList<>();
                        if (PropertyValidator.isValid(board.getPiBoards())) {
                                for (HashMap<String, String> piboard : board.getPiBoards()) {
                                        ids.add(piboard.get("sessionId"));
                                }
                        }
                        if (!toRemovePI.isEmpty()) {
                                for (String id : toRemovePI.keySet()) {
                                        removePiFromSolutionBoard(id, board);
                                }
                        }
                        List<Session> sessions = sessionRepository.findByIdIn((List) ids);
                        if (PropertyValidator.isValid(sessions)) {
                                List<String> sessionBoardIds = new ArrayList<>();
                                for (Session session : sessions) {
                                        if (PropertyValidator.isValid(toAddPI.get(session.getId()))) {
                                                addPiInSolutionBoard(session, board);
                                        }

                                        if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
                                                sessionBoardIds.add(session.getActiveSessionBoard());
                                        }
                                }
                                List<SessionBoard> boards = sessionBoardRepository.findByIdIn(sessionBoardIds);
                                board.setPiSessionBoards(boards);
                                HashMap<String, Object> responseJson = new HashMap<String, Object>();
                                responseJson.put("board", board);
                                responseJson.put("status", "success");
                                JSONObject json = new JSONObject();
                                try {
                                        json.put("type", "Solution");
                                        json.put("metaMap", metaMap);
                                        PushSender.sendMsg(json.toString());
                                } catch (JSONException e) {
                                        LOGGER.error(StringUtils.getTraceString(e));
                                }
                                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                        } else {
                                HashMap<String, Object> responseJson = new HashMap<String, Object>();
                                responseJson.put("status", "failure");
                                responseJson.put("code", "0");
                                responseJson.put("reason", "No Pi board attached.");
                                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                        }
                } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                }
                return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
        
        private void removePiFromSolutionBoard(String sessionId, SolutionBoard solutionBoard) {
                // Item Links
                List<ItemLink> itemLinks = this.itemLinkRepository
                                .findBySourceSessionIdOrTargetSessionIdAndSolutionId(sessionId, sessionId, solutionBoard.getId());
                this.removeItemLinksFromItems(itemLinks, "pi", null);
                this.epicFeaturesRepository.deleteBySolutionBoardIdAndSessionId(solutionBoard.getId(), sessionId);
        }
        
        private void addPiInSolutionBoard(Session session, SolutionBoard solutionBoard) {
        }

        private void removeItemLinksFromItems(List<ItemLink> itemLinks, String caller, List<String> ignoreList) {
                HashMap<String, Boolean> ignoreIds = new HashMap<>();
                if (PropertyValidator.isValid(ignoreList)) {
                        ignoreList.forEach(id -> {
                                ignoreIds.put(id, true);
                        });
                }
                ArrayList<Item> items = new ArrayList<>();
                ArrayList<String> sourceItemIds = new ArrayList<>();
                ArrayList<String> targeItemIds = new ArrayList<>();
                HashMap<String, Boolean> tempMap = new HashMap<>();
                HashMap<String, Boolean> tempMapId = new HashMap<>();
                if (PropertyValidator.isValid(itemLinks)) {
                        itemLinks.forEach(itemLink -> {
                                tempMap.put(itemLink.getId(), true);
                                if (tempMapId.get(itemLink.getSourceItemId()) == null) {
                                        sourceItemIds.add(itemLink.getSourceItemId());
                                        tempMapId.put(itemLink.getSourceItemId(), true);
                                }
                                if (tempMapId.get(itemLink.getTargetItemId()) == null) {
                                        targeItemIds.add(itemLink.getTargetItemId());
                                        tempMapId.put(itemLink.getTargetItemId(), true);
                                }

                        });
                }
                List<Item> sourceItems = null;
                List<Item> targetItems = null;
                if (caller.equals("board")) {
                        sourceItems = this.itemRepository.findItemByIdInAndSessionBoardsIsNotNull(sourceItemIds);
                        targetItems = this.itemRepository.findItemByIdInAndSessionBoardsIsNotNull(targeItemIds);
                } else if (caller.equals("pi")) {
                        sourceItems = this.itemRepository.findItemByIdIn(sourceItemIds);
                        targetItems = this.itemRepository.findItemByIdIn(targeItemIds);
                } else if (caller.equals("items")) {
                        sourceItems = this.itemRepository.findItemByIdIn(sourceItemIds);
                        targetItems = this.itemRepository.findItemByIdIn(targeItemIds);
                }

                if (PropertyValidator.isValid(sourceItems)) {
                        for (Item item : sourceItems) {
                                if(!PropertyValidator.isValid(ignoreIds.get(item.getId()))) {
                                        ArrayList<ItemLink> sourceLinks = item.getSolutionSourceItemLinks();
                                        if (PropertyValidator.isValid(sourceLinks)) {
                                                for (int i = 0; i < sourceLinks.size(); i++) {
                                                        if (PropertyValidator.isValid(tempMap.get(sourceLinks.get(i).getId()))) {
                                                                sourceLinks.remove(i);
                                                                i--;
                                                        }
                                                }
                                                items.add(item);
                                        }
                                }
                        }
                }
                if (PropertyValidator.isValid(targetItems)) {
                        for (Item item : targetItems) {
                                if(!PropertyValidator.isValid(ignoreIds.get(item.getId()))) {
                                        ArrayList<ItemLink> targetLinks = item.getSolutionTargetItemLinks();
                                        if (PropertyValidator.isValid(targetLinks)) {
                                                for (int i = 0; i < targetLinks.size(); i++) {
                                                        if (PropertyValidator.isValid(tempMap.get(targetLinks.get(i).getId()))) {
                                                                targetLinks.remove(i);
                                                                i--;
                                                        }
                                                }
                                                items.add(item);
                                        }
                                }
                        }
                }
                if (PropertyValidator.isValid(items)) {
                        this.itemRepository.save(items);
                }
                if (PropertyValidator.isValid(itemLinks)) {
                        this.itemLinkRepository.delete(itemLinks);
                }
        }

        @RequestMapping("/board/linkPi/{sid}/{pid}")
        @ResponseBody
        public ResponseEntity<Object> linkPiBoard(@PathVariable("sid") String solutionBoardId,
                        @RequestBody HashMap<String, String> payload) {
                SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                ArrayList<String> sessions = solutionBoard.getPiSessions();
                if (!PropertyValidator.isValid(sessions)) {
                        sessions = new ArrayList<>();
                }
                sessions.add(payload.get("sessionId"));
                solutionBoard.setPiSessions(sessions);
                ArrayList<HashMap<String, String>> piboards = solutionBoard.getPiBoards();
                if (!PropertyValidator.isValid(piboards)) {
                        piboards = new ArrayList<HashMap<String, String>>();
                }
                piboards.add(payload);
                solutionBoard.setPiBoards(piboards);

                solutionBoardRepository.save(solutionBoard);
                Session session = sessionRepository.findOne(payload.get("sessionId"));
                SessionBoard pi = sessionBoardRepository.findOne(session.getActiveSessionBoard());
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("session", session);
                responseJson.put("sessionBoard", pi);
                responseJson.put("piBoard", payload);

                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/board/updatePi/{sid}")
        @ResponseBody
        public ResponseEntity<Object> updatePiBoardInSolution(
                        @PathVariable("sid") String solutionBoardId, @RequestBody HashMap<String, String> payload) {
                SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                ArrayList<HashMap<String, String>> piBoards = solutionBoard.getPiBoards();
                ArrayList<HashMap<String, String>> _piBoards = new ArrayList<>();
                if (PropertyValidator.isValid(piBoards)) {
                        for (HashMap<String, String> piBoard : piBoards) {
                                if (piBoard.get("sessionId").equals(payload.get("sessionId"))) {
                                        piBoard.put("color", payload.get("color"));
                                        piBoard.put("prefix", payload.get("prefix"));
                                        piBoard.put("sequence", payload.get("sequence"));
                                }
                                _piBoards.add(piBoard);
                        }
                }
                solutionBoard.setPiBoards(_piBoards);
                solutionBoardRepository.save(solutionBoard);
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "success");
                responseJson.put("piBoard", payload);
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        
        @RequestMapping("/board/piboards/{sid}")
        @ResponseBody
        public ResponseEntity<Object> getLinkedPiBoards(@PathVariable("sid") String solutionBoardId) {
                try {
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (!PropertyValidator.isValid(solutionBoard)) {
                                HashMap<String, Object> responseJson = new HashMap<String, Object>();
                                responseJson.put("status", "failure");
                                responseJson.put("code", "0");
                                responseJson.put("reason", "Invalid Solution Board Id");
                                return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
                        }
                        ArrayList<String> piSessionIds = solutionBoard.getPiSessions();
                        if (!PropertyValidator.isValid(piSessionIds)) {
                                if (PropertyValidator.isValid(solutionBoard.getPiBoards())) {
                                        piSessionIds = new ArrayList<String>();
                                        for(HashMap<String, String> piBoard : solutionBoard.getPiBoards()) {
                                                if(PropertyValidator.isValid(piBoard.get("sessionId"))) {
                                                        piSessionIds.add(piBoard.get("sessionId"));
                                                }
                                        }
                                }
                        }
                        List<Session> sessions = new ArrayList<Session>();
                        if (PropertyValidator.isValid(piSessionIds)) {
                                sessions = sessionRepository.findByIdIn((List) piSessionIds);
                        }
                        HashMap<String, Object> responseJson = new HashMap<String, Object>();
                        responseJson.put("sessions", sessions);
                        responseJson.put("status", "success");
                        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

                } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                }
                return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
}
