/*
 * Serves collaboration data for an owner identified by type and id: text updates through
 * EntityUpdateService and participants through EntityParticipantService. Handlers convert JSON
 * fields to strings, pass them on, and map failures to statuses. An IllegalArgumentException from
 * a service is treated as bad input and returned as 400 with its message and without logging. Any
 * other exception is logged and returned as 500 with an empty body.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.service.EntityParticipantService;
import com.bradevan.safe.service.EntityUpdateService;
import com.bradevan.safe.utils.StringUtils;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/entity-collab")
public class EntityCollabController {

    /**
     * Logs stack traces of unexpected failures only; input errors are not logged.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityCollabController.class);

    @Autowired
    private EntityUpdateService entityUpdateService;

    @Autowired
    private EntityParticipantService entityParticipantService;

    /* ============== Updates ============== */

    @RequestMapping(value = "/{ownerType}/{ownerId}/updates", method = RequestMethod.GET)
    public ResponseEntity<Object> getUpdates(@PathVariable String ownerType, @PathVariable String ownerId) {
        // Only the generic catch exists here, so any failure, including bad owner values, answers
        // 500.
        try {
            return new ResponseEntity<>(entityUpdateService.getUpdates(ownerType, ownerId), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/{ownerType}/{ownerId}/updates", method = RequestMethod.POST)
    public ResponseEntity<Object> saveUpdate(@PathVariable String ownerType, @PathVariable String ownerId,
                                             @RequestBody Map<String, Object> body) {
        try {
            // String.valueOf turns non-string JSON values into text, for example a title of 5
            // becomes "5". A missing or null field stays null rather than becoming "null".
            String title = body.get("title") != null ? String.valueOf(body.get("title")) : null;
            String updateBody = body.get("body") != null ? String.valueOf(body.get("body")) : null;
            String sourceType = body.get("sourceType") != null ? String.valueOf(body.get("sourceType")) : null;
            @SuppressWarnings("unchecked")
            List<String> contributorUserIds = (List<String>) body.get("contributorUserIds");
            return new ResponseEntity<>(entityUpdateService.saveUpdate(ownerType, ownerId, title,
                    updateBody, sourceType, contributorUserIds), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/updates/{updateId}", method = RequestMethod.PUT)
    public ResponseEntity<Object> updateUpdate(@PathVariable String updateId, @RequestBody Map<String, Object> body) {
        try {
            // Only title and body can be changed. A field absent from the JSON is passed as null
            // and left for the service to interpret.
            String title = body.get("title") != null ? String.valueOf(body.get("title")) : null;
            String updateBody = body.get("body") != null ? String.valueOf(body.get("body")) : null;
            return new ResponseEntity<>(entityUpdateService.updateUpdate(updateId, title, updateBody), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/updates/{updateId}", method = RequestMethod.DELETE)
    public ResponseEntity<Object> deleteUpdate(@PathVariable String updateId) {
        try {
            entityUpdateService.deleteUpdate(updateId);
            // Delete has no result to return, so a fixed "ok" message confirms it.
            return new ResponseEntity<>(message("ok"), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /* ============== Participants ============== */

    @RequestMapping(value = "/{ownerType}/{ownerId}/participants", method = RequestMethod.GET)
    public ResponseEntity<Object> getParticipants(@PathVariable String ownerType, @PathVariable String ownerId) {
        // As with getUpdates, any failure here answers 500, since no 400 path exists.
        try {
            return new ResponseEntity<>(entityParticipantService.getParticipants(ownerType, ownerId), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/{ownerType}/{ownerId}/participants", method = RequestMethod.POST)
    public ResponseEntity<Object> addParticipant(@PathVariable String ownerType, @PathVariable String ownerId,
                                                 @RequestBody Map<String, Object> body) {
        try {
            // The null check on the body itself means an empty request passes a null userId on to
            // the service, where it can be rejected as bad input.
            String userId = body != null && body.get("userId") != null ? String.valueOf(body.get("userId")) : null;
            return new ResponseEntity<>(entityParticipantService.addParticipant(ownerType, ownerId, userId), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/{ownerType}/{ownerId}/participants/{userId}", method = RequestMethod.DELETE)
    public ResponseEntity<Object> removeParticipant(@PathVariable String ownerType, @PathVariable String ownerId,
                                                    @PathVariable String userId) {
        try {
            // The participant to remove comes from the path, so the request has no body.
            return new ResponseEntity<>(entityParticipantService.removeParticipant(ownerType, ownerId, userId), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(message(e.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the one-key {"message": ...} map used both for 400 errors and for the delete
     * confirmation.
     */
    private Map<String, Object> message(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        return result;
    }
}
