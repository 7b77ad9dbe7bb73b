/*
 * Exposes the Kanban view over HTTP, handing each request to one of three injected services: the
 * board collaboration service for the aggregate view and board-to-group assignment, the group
 * service for listing, saving, deleting and reordering groups, and the activity service for
 * bulk-move logging and the activity timeline. Each handler reads loose JSON maps or path and
 * query values, turns them into typed arguments, and wraps the service result in a ResponseEntity.
 * Any exception is logged and becomes a 500 with a null body. The save, delete and
 * board-assignment handlers are the exception: they turn an IllegalArgumentException into a 400
 * carrying its message. The controller keeps no state of its own beyond the injected services.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.KanbanGroup;
import com.bradevan.safe.service.KanbanActivityService;
import com.bradevan.safe.service.KanbanBoardCollaborationService;
import com.bradevan.safe.service.KanbanGroupService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.KanbanBoardsViewDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for the Kanban board view: aggregate board load, board-level grouping, bulk move activity
 * logging, and Kanban activity retrieval.
 */
@RestController
@RequestMapping("/kanban")
public class KanbanController {

    /**
     * Shared by every handler to log the full stack trace of an unexpected failure before
     * answering 500.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KanbanController.class);

    /**
     * Serves the aggregate board load and the assignment of a board to a group.
     */
    @Autowired
    private KanbanBoardCollaborationService kanbanBoardCollaborationService;

    /**
     * Backs every /groups endpoint: list, save, delete and reorder.
     */
    @Autowired
    private KanbanGroupService kanbanGroupService;

    /**
     * Records bulk moves and serves the paged activity timeline.
     */
    @Autowired
    private KanbanActivityService kanbanActivityService;

    /** Full Kanban view for a release train. */
    @RequestMapping(value = "/{releaseTrainId}/boards-view", method = RequestMethod.POST)
    public ResponseEntity<Object> getKanbanBoardsView(@PathVariable String releaseTrainId,
                                                      @RequestBody(required = false) Map<String, Object> params) {
        try {
            // The body is optional, so a missing one becomes an empty map and every option below
            // falls back to its default.
            if (params == null) {
                params = new HashMap<>();
            }
            // Any non-null viewType is stringified, so a number 2 becomes "2"; only an absent or
            // null value yields "KANBAN".
            String viewType = params.get("viewType") != null ? String.valueOf(params.get("viewType")) : "KANBAN";
            // Only a JSON boolean true turns archive mode on; a string "true", a missing key or
            // null all leave it false.
            boolean isArchive = Boolean.TRUE.equals(params.get("isArchive"));
            Integer level = null;
            Object levelRaw = params.get("level");
            // A JSON number is truncated to an int, so 2.7 becomes 2. Any other non-null value
            // must pass PropertyValidator.isValid before it is parsed, otherwise level stays null.
            if (levelRaw instanceof Number) {
                level = ((Number) levelRaw).intValue();
            } else if (levelRaw != null && PropertyValidator.isValid(String.valueOf(levelRaw))) {
                // Trims before parsing, so " 3 " gives 3. Text that passes the validator but is
                // not an integer throws NumberFormatException, which the catch below turns into a
                // 500.
                level = Integer.valueOf(String.valueOf(levelRaw).trim());
            }
            KanbanBoardsViewDTO view =
                    kanbanBoardCollaborationService.getKanbanBoardsView(releaseTrainId, viewType, isArchive, level);
            return new ResponseEntity<>(view, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /** Kanban (board-level) groups for the manage view. */
    @RequestMapping(value = "/groups", method = RequestMethod.GET)
    public ResponseEntity<Object> getKanbanGroups() {
        try {
            return new ResponseEntity<>(kanbanGroupService.getKanbanGroupsForManage(), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Create/update a Kanban group. Body: {@link KanbanGroup}.
     */
    @RequestMapping(value = "/groups", method = RequestMethod.POST)
    public ResponseEntity<Object> saveKanbanGroup(@RequestBody KanbanGroup kanbanGroup) {
        try {
            // The response carries the entity the service returned under "kanbanGroup", not the
            // posted one. A service IllegalArgumentException is treated as a client error and its
            // message goes back in a message map with 400.
            KanbanGroup saved = kanbanGroupService.saveKanbanGroup(kanbanGroup);
            Map<String, Object> result = new HashMap<>();
            result.put("kanbanGroup", saved);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /** Delete a Kanban group; responds with the number of reassigned boards. */
    @RequestMapping(value = "/groups/{kanbanGroupId}", method = RequestMethod.DELETE)
    public ResponseEntity<Object> deleteKanbanGroup(@PathVariable String kanbanGroupId) {
        try {
            // The service returns how many boards it moved off the deleted group, and that count
            // is echoed as reassignedBoardCount beside success true.
            int reassigned = kanbanGroupService.deleteKanbanGroup(kanbanGroupId);
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("reassignedBoardCount", reassigned);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /** Reorder Kanban groups. Body: {@code { orderedKanbanGroupIds: [..] }}. */
    @RequestMapping(value = "/groups/reorder", method = RequestMethod.POST)
    public ResponseEntity<Object> reorderKanbanGroups(@RequestBody Map<String, Object> body) {
        try {
            @SuppressWarnings("unchecked")
            List<String> orderedIds = body != null ? (List<String>) body.get("orderedKanbanGroupIds") : null;
            kanbanGroupService.reorderKanbanGroups(orderedIds);
            return new ResponseEntity<>(message("ok"), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /** Assign a board to a Kanban group. Body: {@code { kanbanGroupId }}. */
    @RequestMapping(value = "/{kanbanBoardId}/group", method = RequestMethod.POST)
    public ResponseEntity<Object> setKanbanBoardGroup(@PathVariable String kanbanBoardId,
                                                      @RequestBody Map<String, Object> body) {
        try {
            // An absent or null kanbanGroupId is forwarded as null rather than rejected here; a
            // non-string id such as 5 is stringified to "5".
            String kanbanGroupId = body != null && body.get("kanbanGroupId") != null
                    ? String.valueOf(body.get("kanbanGroupId")) : null;
            kanbanBoardCollaborationService.setKanbanBoardGroup(kanbanBoardId, kanbanGroupId);
            return new ResponseEntity<>(message("ok"), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Log a multi-card move. Body:
     * {@code { itemIds: [..], fromLaneId, toLaneId }}.
     */
    @RequestMapping(value = "/{kanbanBoardId}/activity/bulk-move", method = RequestMethod.POST)
    public ResponseEntity<Object> recordKanbanBulkMove(@PathVariable String kanbanBoardId,
                                                       @RequestBody Map<String, Object> body) {
        try {
            @SuppressWarnings("unchecked")
            List<String> itemIds = body != null ? (List<String>) body.get("itemIds") : null;
            String fromLaneId = body != null && body.get("fromLaneId") != null ? String.valueOf(body.get("fromLaneId")) : null;
            String toLaneId = body != null && body.get("toLaneId") != null ? String.valueOf(body.get("toLaneId")) : null;
            kanbanActivityService.recordKanbanBulkMove(kanbanBoardId, itemIds, fromLaneId, toLaneId);
            return new ResponseEntity<>(message("ok"), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /** Paginated Kanban activity timeline, optionally limited by {@code from}/{@code to}. */
    @RequestMapping(value = "/{kanbanBoardId}/activity", method = RequestMethod.GET)
    public ResponseEntity<Object> getKanbanActivity(@PathVariable String kanbanBoardId,
                                                    @RequestParam(value = "page", required = false, defaultValue = "0") int page,
                                                    @RequestParam(value = "size", required = false, defaultValue = "200") int size,
                                                    @RequestParam(value = "from", required = false) Long from,
                                                    @RequestParam(value = "to", required = false) Long to) {
        try {
            // page and size default to 0 and 200, and from/to stay null when omitted. Values that
            // cannot convert to int or Long are rejected by Spring before this method runs, so
            // this catch never sees them.
            return new ResponseEntity<>(
                    kanbanActivityService.getKanbanActivity(kanbanBoardId, page, size, from, to), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the one-key message body used for "ok" replies and for 400 errors; a null exception
     * message gives a null value under that key.
     */
    private Map<String, Object> message(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        return result;
    }
}
