/*
 * Exposes item-dependency operations under /orgDependency as POST endpoints. Each hands the
 * request body to OrgDependencyService and returns the service's map with 200. Most pass the whole
 * JSON map or a bound entity through untouched; only the two ALM link-type endpoints check
 * almAccountId themselves first, answering 400 when it is missing or empty. Any exception thrown
 * inside a handler is logged with its stack trace and becomes a 500. That 500 body holds success
 * false and an error text made of a per-endpoint prefix plus the exception message. The controller
 * keeps no state besides the injected service.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.service.OrgDependencyService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/orgDependency")
@RestController
public class OrgDependencyController {

    /**
     * Logs the full stack trace of each failure, while the client only sees the exception's
     * message.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OrgDependencyController.class);

    /**
     * The single collaborator; every endpoint delegates to it.
     */
    @Autowired
    private OrgDependencyService orgDependencyService;

    @RequestMapping(value = "/item/dependencies", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemDependencies(@RequestBody Map<String, Object> payload) {
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // The payload map is passed on as it is, so the service decides which keys it must
            // hold, and the service's map becomes the 200 body unchanged.
            responseJson = orgDependencyService.fetchItemDependencies(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            // The exception message is appended after the prefix, so a null message yields text
            // ending in "null".
            errorResponse.put("error", "Error loading item dependencies: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/delete/dependency", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteItemJiraDependency(@RequestBody Map<String, Object> payload) {
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // Uses the same pass-through as the lookup above. Whether the delete succeeded is
            // reported by the service's own map, since this handler only answers 500 when an
            // exception is thrown.
            responseJson = orgDependencyService.deleteItemJiraDependency(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error deleting dependency: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/update/dependency", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateItemJiraDependency(@RequestBody ItemJiraDependency payload) {
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // Spring binds the body to an ItemJiraDependency before this runs, so malformed JSON
            // is rejected by the framework and never reaches this catch.
            responseJson = orgDependencyService.updateItemJiraDependency(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error updating dependency: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/targets/search", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> searchBacklogTargets(@RequestBody Map<String, Object> payload) {
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // The service reads the search criteria from the raw map; failures carry the "Error
            // finding target" prefix.
            responseJson = orgDependencyService.searchBacklogTargets(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error finding target: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/create/dependencies", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> createItemJiraDependencies(@RequestBody BacklogItem payload) {
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // Unlike most endpoints here, the body is bound as a BacklogItem, and that whole item
            // is handed to the service's create call.
            responseJson = orgDependencyService.createItemJiraDependency(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error creating dependency: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/alm/linkTypes", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> loadAlmLinkTypes(@RequestBody Map<String, Object> payload) {
        try {
            // A non-string almAccountId, such as the number 42, throws ClassCastException here and
            // lands in the 500 branch rather than the 400 below. Only a missing, null or empty
            // string gives 400.
            String almAccountId = (String) payload.get("almAccountId");
            if (almAccountId == null || almAccountId.isEmpty()) {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("error", "ALM Account ID is required");
                return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
            }
            // Only the account id is forwarded, not the rest of the payload.
            Map<String, Object> responseJson = orgDependencyService.loadAlmLinkTypes(almAccountId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error loading link types: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/alm/saveDependencyLinkTypes", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveDependencyLinkTypes(@RequestBody Map<String, Object> payload) {
        try {
            // Validates the same id as the link-type lookup, but the service then receives the
            // whole payload, id included.
            String almAccountId = (String) payload.get("almAccountId");
            if (almAccountId == null || almAccountId.isEmpty()) {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("error", "ALM Account ID is required");
                return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
            }
            Map<String, Object> responseJson = orgDependencyService.saveDependencyLinkTypes(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error saving dependency link types: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/dependencies/itemIds", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchDependenciesWithItemIds(@RequestBody Map<String, Object> payload) {
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // Uses the same pass-through pattern; the service decides which entries of the map it
            // uses as item ids.
            responseJson = orgDependencyService.fetchDependenciesWithItemIds(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error fetching dependencies: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
