/*
 * Serves JSON endpoints under /api/{companyPrefix}/extension that let an extension fetch
 * dependencies, images, users, statuses and comments, and edit dependencies or save comments. Each
 * handler checks little or nothing itself and hands the request to AzureDevOpsExtensionService. It
 * returns the service's map with 200 or, for the edit and save endpoints, the service's own
 * ResponseEntity unchanged. Exceptions are caught per handler, their stack trace is logged via
 * StringUtils.getTraceString, and the caller gets 500 with a short plain message.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.service.AzureDevOpsExtensionService;
import com.bradevan.safe.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/{companyPrefix}/extension")
public class AzureDevOpsExtensionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionController.class);

    @Autowired
    private AzureDevOpsExtensionService azureDevOpsExtensionService;

    /**
     * Three outcomes on bad input: no workItemData key gives 400 with a required message, an empty
     * Map gives the same 400, and any non-Map value, null included, skips the block and ends in
     * the Illegal request format 400.
     */
    @PostMapping(value = "/fetch-dependencies", produces = "application/json")
    public ResponseEntity<Object> fetchDependencies(@PathVariable String companyPrefix,
                                                    @RequestBody Map<String, Object> requestBody) {
        LOGGER.info("Fetching dependencies for Azure DevOps Extension");
        try {
            if (!requestBody.containsKey("workItemData")) {
                return ResponseEntity.badRequest().body("Work item data is required");
            }
            if (requestBody.get("workItemData") instanceof Map) {
                // The instanceof check only proves a Map; the key and value types are assumed, not
                // verified.
                @SuppressWarnings("unchecked")
                Map<String, Object> workItemData = (Map<String, Object>) requestBody.get("workItemData");
                if (workItemData.isEmpty()) {
                    return ResponseEntity.badRequest().body("Work item data is required");
                }
                // companyPrefix from the path is passed along with the unwrapped work item map,
                // not the outer request body.
                Map<String, Object> response = azureDevOpsExtensionService.fetchDependencies(companyPrefix, workItemData);
                return ResponseEntity.ok(response);
            }
        } catch (Exception e) {
            // Logged at debug level, so the trace only appears when debug logging is enabled for
            // this class.
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error fetching dependencies");
        }
        return ResponseEntity.badRequest().body("Illegal request format");
    }

    /**
     * Folds the absent, null, non-Map and empty cases into one 400 message, and logs failures at
     * error level, unlike the debug logging of most other handlers here.
     */
    @PostMapping(value = "/fetch-jira-dependencies", produces = "application/json")
    public ResponseEntity<Object> fetchJiraDependencies(@PathVariable String companyPrefix, @RequestBody Map<String, Object> requestBody) {
        LOGGER.info("Fetching dependencies for Jira App");
        try {
            Object workItemDataObj = requestBody.get("workItemData");
            if (!(workItemDataObj instanceof Map) || ((Map<?, ?>) workItemDataObj).isEmpty()) {
                return ResponseEntity.badRequest().body("Work item data is required and must not be empty.");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> workItemData = (Map<String, Object>) workItemDataObj;
            Map<String, Object> response = azureDevOpsExtensionService.fetchJiraDependencies(companyPrefix, workItemData);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error fetching dependencies");
        }
    }

    /**
     * companyPrefix is matched in the path but not read by this handler; the whole body goes to
     * the service without any checks.
     */
    @PostMapping(value = "/fetch-images", produces = "application/json")
    public ResponseEntity<Object> fetchImages(@RequestBody Map<String, Object> requestBody) {
        LOGGER.info("Fetching images for Azure DevOps Extension");
        try {
            Map<String, Object> response = azureDevOpsExtensionService.fetchImages(requestBody);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error fetching images");
        }
    }

    @PostMapping(value = "/search-users", produces = "application/json")
    public ResponseEntity<Object> searchUsers(@RequestBody Map<String, Object> requestBody) {
        try {
            Map<String, Object> response = azureDevOpsExtensionService.searchUsers(requestBody);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error searching for users");
        }
    }

    /**
     * The service builds the ResponseEntity, so status and body on success are decided there; only
     * thrown exceptions become the 500 here.
     */
    @PostMapping(value = "/edit-ado-dependency", produces = "application/json")
    public ResponseEntity<Object> editADODependency(@RequestBody Map<String, Object> requestBody) {
        try {
            return azureDevOpsExtensionService.editADODependency(requestBody);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error editing ADO dependency");
        }
    }

    /**
     * sessionId is a required query parameter, so Spring rejects a request without it with 400
     * before this method runs.
     */
    @GetMapping(value = "/fetch-statuses", produces = "application/json")
    public ResponseEntity<Object> fetchStatuses(@RequestParam String sessionId) {
        try {
            return ResponseEntity.ok(azureDevOpsExtensionService.fetchStatusList(sessionId));
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error fetching statuses");
        }
    }

    /**
     * Both dependencyId and linkOrigin are required query parameters and are passed to the service
     * unchanged.
     */
    @GetMapping(value = "/fetch-comments", produces = "application/json")
    public ResponseEntity<Object> fetchComments(@RequestParam String dependencyId, @RequestParam String linkOrigin) {
        try {
            Map<String, Object> response = azureDevOpsExtensionService.fetchComments(dependencyId, linkOrigin);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error fetching comments");
        }
    }

    /**
     * The body must be a JSON array that Spring's message conversion can map to Conversation
     * objects; as with edit, the service's ResponseEntity is returned directly.
     */
    @PostMapping(value = "/save-comments/{dependencyId}", produces = "application/json")
    public ResponseEntity<Object> saveComments(@PathVariable String dependencyId, @RequestBody List<Conversation> comments) {
        try {
            return azureDevOpsExtensionService.saveComments(dependencyId, comments);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error saving comments");
        }
    }

}
